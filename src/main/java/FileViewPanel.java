import java.awt.Component;
import java.awt.Dimension;
import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Provides a tree view of the folders and FCS data files
 * dropped onto it by the user.
 * 
 */
public class FileViewPanel extends JPanel implements TreeSelectionListener {
	public static final Dimension FCSSIZE = new Dimension(450,200);

	final String TITLE = "Files";
	public int type;


	public JTree tree;
	public DefaultTreeModel treeModel;
	public DefaultMutableTreeNode top;
	private CellSymphony cs;

	public FileViewPanel(CellSymphony cs) {
		super();
		this.cs = cs;

		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		// Label
		JLabel tip = new JLabel("Drag folder or FCS data files here:");
		tip.setAlignmentX(Component.LEFT_ALIGNMENT);
		add(tip);

		// Create the nodes.
		top = new DefaultMutableTreeNode(TITLE);
		treeModel = new DefaultTreeModel(top);

		//Create a tree that allows one selection at a time.
		tree = new JTree(treeModel);
		// Single selection means getAllSelectedFiles normally sees one row.
		tree.getSelectionModel().setSelectionMode
			(TreeSelectionModel.SINGLE_TREE_SELECTION);

		//Listen for when the selection changes.
		tree.addTreeSelectionListener(this);
		// Dropped folders and files arrive through this handler.
		tree.setTransferHandler(new FileListTransferHandler(this));

		//Create the scroll pane and add the tree to it. 
		JScrollPane fileViewScroller = new JScrollPane(tree);
		fileViewScroller.setMinimumSize(FCSSIZE);
		fileViewScroller.setPreferredSize(FCSSIZE);
		fileViewScroller.setAlignmentX(Component.LEFT_ALIGNMENT);

		//Add the scroll pane to this panel.
		add(fileViewScroller);
	}

	/**
	 * Method called when the user selects an fcs file from
	 * the file hierarchy communicated by FileViewPanel.
	 * @param e
	 */
	public void valueChanged(TreeSelectionEvent e) {
		// The root holds a String rather than a File, so it is excluded before the cast. Only
		// leaves whose path passes FileSpec.isFCS reach cs; selecting a folder does nothing. A
		// file whose header cannot be read is not loaded, and a message says so.
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) tree
				.getLastSelectedPathComponent();
		if (node == null)
			return; // Nothing is selected.
		File file;
		String path;
		FileSpec fs;

		if (node != top && node.isLeaf()
			&& (file = (File)node.getUserObject()) != null 
			&& (path = file.getPath()) != null
			&& FileSpec.isFCS(path)
			&& (fs = new FileSpec(path)) != null) {
			if (fs.msgS != null) new Message(cs, fs.msgS);
			else cs.set(fs);
		}
	}

	/**
	 * Insert a file known not to be a restricted selection 
	 * (restricted => directory file is singular, its contents not loaded).
	 * @see #insertFile(File, boolean, boolean)
	 **/
	public DefaultMutableTreeNode insertFile(File file) {
		// Not restricted, so a dropped folder's contents are listed. Cleanup prunes an empty chain
		// of parents if the file is rejected.
		return this.insertFile(file, false, true);
	}

	/**
	 *  Inserts an available file in the current hierarchy.
	 *   1 if file is top of new tree insert top,
	 *   2 if parent is known, insert sibling and file
	 *   3 otherwise, insert parent path and file
	 * @param file File which may be FCS or directory
	 * @param restricted A selection (sub)tree has not been inserted
	 * @param cleanup When a restricted selection is not validated
	 * 		it can create empty intuitive hierarchy
	 * 		remove this list of paths after failure.
	 * @return the node inserted or null
	 *
	 */
	public DefaultMutableTreeNode insertFile(
			File file,
			boolean restricted,
			boolean cleanup) {
		// Parents are found by findPath, by their whole path, whether their rows are shown or
		// not. A missing parent is inserted recursively as restricted, with its other contents
		// unlisted and no cleanup, so the path is built down from the root.
		DefaultMutableTreeNode
		    node = null;
		File parentF = null;
		TreePath tp;

		// A file with no parent, or the separator itself, hangs directly under the root.
		if ( ((parentF = file.getParentFile())==null) ||
		     (file.getPath().equals(File.separator)) ) {
		     node = top;
		}	else { 
			if ( (tp = findPath(parentF.getPath()))!=null ) {
				node = (DefaultMutableTreeNode)tp.getLastPathComponent();
			} else {
				node = insertFile(parentF, true, false);
			}
		}
		return addFile(node, file, restricted, cleanup);
	}

	/**
	 * Removes the selected node, then each ancestor left without children. The root has no parent,
	 * so it is never removed, and selecting it does nothing.
	 */
	public void deleteSelectedFile() {
		TreePath currentSelection = tree.getSelectionPath();
		DefaultMutableTreeNode parent; 
		DefaultMutableTreeNode currentNode;

		if (currentSelection != null) {
			currentNode = (DefaultMutableTreeNode)(currentSelection.getLastPathComponent());
			if ( (parent = (DefaultMutableTreeNode)(currentNode.getParent())) != null ) {
				treeModel.removeNodeFromParent(currentNode);
				/* clean up unused leaves */
				while ( (parent!=null) && (parent.getChildCount() == 0) ) {
					currentNode = parent;
					if ((parent = (DefaultMutableTreeNode)(currentNode.getParent()))!=null) {
						treeModel.removeNodeFromParent(currentNode);
					}
				}
			}
		}
	}

	/*
	* @return the Path of the FCS data file inc or
	* dec to the current. */
	public String nextFile(String xpath, int inc) {
		// xpath must be the path of a file below the root. Returns the path of the sibling inc
		// places away in the same folder, or null past either end; that sibling may be a folder.
		TreePath tp = findPath(xpath);
		DefaultMutableTreeNode node =
		    (DefaultMutableTreeNode)tp.getLastPathComponent();
		DefaultMutableTreeNode parent =
		    (DefaultMutableTreeNode)(node.getParent());
		DefaultMutableTreeNode sibling = null;
		int numKids = parent.getChildCount();
		int index = parent.getIndex(node);

		if ((index+inc)<0 || (index+inc)>=numKids) {
			return null;
		} else {
			sibling = (DefaultMutableTreeNode)parent.getChildAt(index+inc);
			if ( sibling!=null ) {
				return ((File)sibling.getUserObject()).getPath();
			}
		}
		return null;
	}

	private boolean validFile(File f) {
		return (FileSpec.isFCS(f.getPath()));
	}

	/*
	 * Insert file in hierarchy. Keep track of success or failure
	 * return null if failed, if success, file and directories indicated.
	 */
	public DefaultMutableTreeNode addFile(
			DefaultMutableTreeNode node,
			File file,
			boolean restricted,
			boolean cleanup) {
		// A non-FCS plain file returns null. With cleanup, ancestors found in the tree are removed
		// from the parent upward, stopping at the first one that still has children or past the
		// filesystem root.
		File[] list = null;
		DefaultMutableTreeNode
					item = null;
		TreePath tp;
			
		item = new DefaultMutableTreeNode(file);
		/* prune false start  or path print to here on validation */

		if (!file.isDirectory()) {
			if (!validFile(file)) {
				if (cleanup) {
					File f2 = file.getParentFile();
					do {
						if ((tp = findPath(f2.getPath())) != null) {
							item = (DefaultMutableTreeNode)tp.getLastPathComponent();
							if (treeModel.getChildCount(item) > 0) {
								return null;
							}
							treeModel.removeNodeFromParent(item);
							if ( (f2=f2.getParentFile()) == null) {
								return null;
							}
						}
					} while (true);
				}  else {
					return null;
				}
			}
		}

		// A node that already holds the path is reused, so dropping a file twice adds no
		// duplicate. Otherwise the node goes last under node.
		if ((tp = findPath(file.getPath())) != null) {
			item = (DefaultMutableTreeNode)tp.getLastPathComponent();
		} else {
			treeModel.insertNodeInto(item, node, node.getChildCount());
		}

		tree.scrollPathToVisible(
				tp = new TreePath( item.getPath()));
		// Folder contents are added recursively without cleanup, so non-FCS files are just
		// skipped. A folder left empty is detached but still returned.
		if (file.isDirectory()  &&  !restricted) {
			/* ************************************** */
			/* if a file is a Folder then get its list */
			/*  of contained files as an Array 	  */
			/*  Iterate on contents (recursive call) */
			/*  List the contents.                  */
			/* ************************************* */
			list = file.listFiles();
			if (list != null) {
				for (int i = 0; i < list.length; i++) {
					addFile(item, list[i], restricted, false);
				}
			}
			if (treeModel.getChildCount(item)<=0) {
				treeModel.removeNodeFromParent(item);
			}
			return item;

		} else if (validFile(file)) {
			// Selecting the new file fires valueChanged, which loads it.
			tree.setSelectionPath(tp);
			return item;
		}
		return item;
	}

	/**
	 * The tree path of the node holding the file of exactly this path, or null if there is none.
	 */
	private TreePath findPath(String path) {
		DefaultMutableTreeNode node;
		for (Enumeration e = top.breadthFirstEnumeration(); e.hasMoreElements(); ) {
			node = (DefaultMutableTreeNode)e.nextElement();
			if (node != top && ((File)node.getUserObject()).getPath().equals(path))
				return new TreePath(node.getPath());
		}
		return null;
	}

	/**
	 * Collects leaves from the lowest to the highest selected row. With no selection both rows are
	 * -1 and getPathForRow gives null, so the result is null; it is also null when no leaf is
	 * found.
	 */
	public File[] getAllSelectedFiles() {
		Vector fileV = new Vector();
		DefaultMutableTreeNode node;

		int min = tree.getMinSelectionRow();
		int max = tree.getMaxSelectionRow();
		int i;
		TreePath tp;

		for (i=min; i<=max; i++) {
			if ((tp = tree.getPathForRow(i))==null) {
				return null;
			}
			node = (DefaultMutableTreeNode)tp.getLastPathComponent();
			if ( (node != top) && (node != null) && (node.isLeaf()) ) {
				fileV.add(node.getUserObject());
			}
		}
		int count;
		if ( (count = fileV.size()) > 0 ) {
			File[] file = new File[count];
			for (i=0; i<count; i++) {
				file[i] = (File)fileV.elementAt(i);
			}
			return file;
		}
		return null;
	}

	/**
	 * Each visited row is expanded so its children become the following rows. The loop therefore
	 * walks the whole tree and leaves it expanded. Returns the leaf files, or null if there are
	 * none.
	 */
	public File[] getAllFiles() {
		Vector fileV = new Vector();
		DefaultMutableTreeNode node;

		int max = tree.getRowCount();
		int i;
		TreePath tp;

		if (max <= 0) return null;

		for (i=0; (tp = tree.getPathForRow(i))!=null; i++) {
			node = (DefaultMutableTreeNode)tp.getLastPathComponent();
			if ( (node != top) && (node != null) && (node.isLeaf()) ) { 
				fileV.add(node.getUserObject());
			}
		   tree.expandRow(i);
		}
		int count;
		if ( (count = fileV.size()) > 0 ) {
			File[] file = new File[count];
			for (i=0; i<count; i++) {
				file[i] = (File)fileV.elementAt(i);
			}
			return file;
		}
		return null;
	}

	/**
	 * Null when nothing is selected, or the root or a folder with children is selected.
	 */
	public File getSingleSelectedFile() {
		DefaultMutableTreeNode
		    node = (DefaultMutableTreeNode)tree.getLastSelectedPathComponent();
		File file;

		if ( (node != top) && (node != null) && (node.isLeaf()) ) {
			file = (File)node.getUserObject();
		} else { 
			return null;
		}
		return file;
	}
}
