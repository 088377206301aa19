import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.util.List;

import javax.swing.TransferHandler;

/**
 * Takes the folders and files dropped or pasted onto the file tree
 * and hands each one to the FileViewPanel, which keeps the FCS ones.
 */
public class FileListTransferHandler extends TransferHandler {
	/**
	 * Each dropped entry is passed on unfiltered; which of them stay in the tree is up to
	 * FileViewPanel.
	 */
	private FileViewPanel fileView;

	public FileListTransferHandler(FileViewPanel fileView) {
		super();
		this.fileView = fileView;
	}

	/**
	 * Only a list of files is taken.
	 */
	public boolean canImport(TransferSupport support) {
		return support.isDataFlavorSupported(DataFlavor.javaFileListFlavor);
	}

	public boolean importData(TransferSupport support) {
		List files;

		// A paste arrives here without canImport having been asked.
		if (!canImport(support)) return false;
		try {
			files = (List)support.getTransferable()
				.getTransferData(DataFlavor.javaFileListFlavor);
		} catch (Exception e) {
			// Data that cannot be read as a file list refuses the whole transfer, and nothing is
			// inserted.
			return false;
		}
		// Entries go in one by one, in the order the transfer lists them.
		for (int i = 0; i < files.size(); i++) {
			fileView.insertFile((File)files.get(i));
		}
		return true;
	}
}
