/*
 * Shows a file's text in a scrolling Swing text area and lets the user edit it, undo and redo,
 * cut, copy, paste and save it back. On load the bytes have their line endings turned into '\n',
 * with the file's own style remembered, and are decoded as UTF-8; a save turns each '\n' back into
 * that style. An UndoManager subclass keeps a net edit count that is compared with the count at
 * the last save to tell whether the text is dirty. After each edit, undo, redo, caret move or save
 * the enabled state of the actions is recomputed and the listeners are told. Painting fills a red
 * error line or a blue current line behind the text and scrolls to it once after it is set.
 */
package ellelio;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;

import obladex.gcode.FileReader;

/**
 * Editor pane for editing text read from a file. Can be loaded and saved.
 */
public class GcodeEditor extends JScrollPane {
	private boolean m_IsNewFile; // created from scratch, not loaded from a
									// file
	private File m_File;
	/**
	 * Line-ending style of the first line break met on load. It stays null when the file had no
	 * break or was never read, and convertToCRLF then writes '\n' as it is.
	 */
	private CRLFMode m_CRLFmode = null;
	private Document m_Document; // holds text of the file
	private boolean m_Open;
	private int m_EditCount; // current total delta from created or opened state
	/**
	 * Set to -1 by addEdit when the saved state has left the undo history. Since m_EditCount never
	 * drops below zero, isDirty then stays true until the next save.
	 */
	private int m_EditCountOnSave; // number of edits on last save (or load or
									// creation)
	private JTextArea m_TextEditor;
	private UndoManager m_UndoManager;
	private Action m_UndoAction;
	private Action m_RedoAction;
	private Action m_CopyAction;
	private Action m_PasteAction;
	private Action m_SaveAction;
	private Action m_CutAction;
	/**
	 * Both line fields hold 1-based line numbers, with -1 meaning none. When both are set, the
	 * error line wins in painting.
	 */
	private int m_ErrorLine = -1;
	private int m_CurrentLine = -1;
	/**
	 * One-shot request, cleared by the next paint after it has scrolled the highlighted line into
	 * view.
	 */
	private boolean m_ScrollToView = false;
	
	private EditListener m_EditListener;
	private SelectionListener m_SelectionListener;

	public Document getDocument(){return m_Document;}
	
	public String getText(){return m_TextEditor.getText();}
	
	public void addText(String text){
		// Goes through the document, so the undo listener records the change and the edit count
		// moves.
		m_TextEditor.setText(getText() + text);		
	}
	
	@Override
	public void setEnabled(boolean b){
		if (isEnabled() == b)
			return;
		super.setEnabled(b);
		m_TextEditor.setEnabled(b);
		// Disabling also makes the text read-only and unfocusable, and paintComponent switches to
		// a green background.
		m_TextEditor.setEditable(b);
		m_TextEditor.setFocusable(b);
	}
	
	public void setErrorLine(int line){
		if (m_ErrorLine != line){
			m_ErrorLine = line;
			// A real line asks for scrolling; -1 only removes the highlight.
			m_ScrollToView = (line >= 0);
			repaint();
		}
	}
	
	public void setCurrentLine(int line){
		if (m_CurrentLine != line){
			m_CurrentLine = line;
			m_ScrollToView = (line >= 0);
			repaint();
		}
	}
	
	public boolean isDirty(){
		// Example: saved at count 3, two edits give 5, and two undos bring it back to 3, so the
		// text is clean again.
		return (m_EditCount != m_EditCountOnSave);
	}
	
	public File getFile(){
		return m_File;
	}
	
	/**
	 * Called after each edit, undo, redo, caret move and save, so every action always reflects the
	 * current state.
	 */
	private void updateActions(){
		int selectionStart = m_TextEditor.getSelectionStart();
		int selectionEnd = m_TextEditor.getSelectionEnd();
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		// Is there anything on the clipboard?      
		boolean pasteEnabled = false;
		Transferable clipBoardContents = clipboard.getContents(null);      
		if (clipBoardContents == null) {
			// Clipboard has nothing on it      
		} else {          
			// Check that the contents of clipboard are string          
			try{              
				Object data = clipBoardContents.getTransferData(DataFlavor.stringFlavor);              
				String text = data.toString();              
				// Paste is enabled only for non-empty text; content with no string flavor throws
				// and leaves it disabled.
				pasteEnabled = !text.equals("");             
			} catch(Exception e) {
			}
		}
		m_UndoAction.setEnabled(m_UndoManager.canUndo());
		m_RedoAction.setEnabled(m_UndoManager.canRedo());
		// Cut and copy need a non-empty selection.
		m_CutAction.setEnabled(selectionStart != selectionEnd);
		m_CopyAction.setEnabled(selectionStart != selectionEnd);
		m_PasteAction.setEnabled(pasteEnabled);
		m_SaveAction.setEnabled(isDirty());
	}
	
	/**
	 * Refreshes the actions first, so a listener reading them sees the new state.
	 */
	private void contentsChanged(){
		updateActions();
		if (m_EditListener != null)
			m_EditListener.contentsChanged(this);
	}
	
	public void setEditListener(EditListener listener){
		m_EditListener = listener;
	}
	
	public void setSelectionListener(SelectionListener listener){
		m_SelectionListener = listener;
	}
	
	private static void addShortCut(JComponent component, int keyCode, Action action){
		// Meta plus the key fires the action anywhere in the focused window, not just in the text
		// area.
		component.registerKeyboardAction(
				action,
				(String)null,
				KeyStroke.getKeyStroke(keyCode,KeyEvent.META_DOWN_MASK),
				JComponent.WHEN_IN_FOCUSED_WINDOW);
	}
	
	/**
	 * Works in two passes: the first only counts output bytes, the second fills an array of
	 * exactly that size. Each CR, LF, CRLF or LFCR becomes one '\n'. Example: "a\r\nb" (4 bytes)
	 * counts 3, yields "a\nb" and sets the mode to CRLF.
	 */
	private byte[] convertFromCRLFs(byte[] b){
		m_CRLFmode = null;
		byte[] result = null;
		int resultIndex = 0, i, byteCount = b.length;
		for (int p = 0; p < 2; p++){
			if (p > 0)
				result = new byte[resultIndex];
			resultIndex = 0;
			for (i = 0; i < byteCount; i++){
				byte c1 = b[i];
				// Past the end c2 is 0, so a trailing '\r' counts as CR.
				byte c2 = (i+1 < byteCount) ? b[i+1] : 0;
		        CRLFMode seen = null; 
		        if (c1 == '\r' || c1 == '\n'){
		        	if (c1 == '\r'){
		        		if (c2 == '\n'){
		        			// Skips the second byte of a two-byte line end.
		        			i++;
		        			seen = CRLFMode.CRLF;
		        		}else
		        			seen = CRLFMode.CR;
		        	}else if (c1 == '\n'){
		        		if (c2 == '\r'){
		        			i++;
		        			seen = CRLFMode.LFCR;
		        		}else
		        			seen = CRLFMode.LF;
		        	}
			        c1 = '\n';
		        }
		        if (seen != null){
		        	if (m_CRLFmode == null)
		        		m_CRLFmode = seen;
		        	else if (seen != m_CRLFmode)
		        		System.err.println("Inconsistent line endings, previously " + m_CRLFmode
		        				+ " now found " + seen + " at byte " + i);
		        }
				if (p > 0)
					result[resultIndex] = c1;
		        resultIndex++;
			}
		}
		System.out.println("detected line end mode was " + m_CRLFmode);
		return result;
	}
	
	/**
	 * Reverses convertFromCRLFs with the same count-then-fill passes. A non-zero c2 marks a second
	 * output byte. Example: "a\nb" in CRLF mode becomes the 4 bytes "a\r\nb".
	 */
	private byte[] convertToCRLF(byte[] b){
		byte[] result = null;
		int resultIndex = 0, i, byteCount = b.length;
		for (int p = 0; p < 2; p++){
			if (p > 0)
				result = new byte[resultIndex];
			resultIndex = 0;
			for (i = 0; i < byteCount; i++){
				byte c1 = b[i];
				int c2 = 0; 
	        	if (c1 == '\n' && m_CRLFmode != null){
					switch (m_CRLFmode){
					case CRLF: c1 = '\r'; c2 = '\n'; break;
					case CR: c1 = '\r'; break;
					case LFCR: c1 = '\n'; c2 = '\r'; break;
					case LF: c1 = '\n'; break;
					}
				}
				if (p > 0){
					result[resultIndex] = c1;
					if (c2 != 0)
						result[resultIndex+1] = (byte)c2;
				}
		        resultIndex++;
		        if (c2 != 0)
		        	resultIndex++;
			}
		}
		return result;
	}
	
	/**
	 * The file is read into the document before the undo manager and the undo listener exist, so
	 * the loaded text is no undoable edit and the edit count starts at 0.
	 */
	public GcodeEditor(boolean newFile, File file){
		m_UndoAction =  new AbstractAction("Undo") {
			public void actionPerformed(ActionEvent e) {
				m_UndoManager.undo();
			}
		};
		// Each action starts disabled until updateActions enables it.
		m_UndoAction.setEnabled(false);
		
		m_RedoAction =  new AbstractAction("Redo") {
			public void actionPerformed(ActionEvent e) {
				m_UndoManager.redo();
			}
		};
		m_RedoAction.setEnabled(false);
		
		m_CopyAction =  new AbstractAction("Copy") {
			public void actionPerformed(ActionEvent e) {
				m_TextEditor.copy();
			}
		};
		m_CopyAction.setEnabled(false);

		m_CutAction =  new AbstractAction("Cut") {
			public void actionPerformed(ActionEvent e) {
				m_TextEditor.cut();
			}
		};
		m_CutAction.setEnabled(false);

		m_PasteAction =  new AbstractAction("Paste") {
			public void actionPerformed(ActionEvent e) {
				m_TextEditor.paste();
			}
		};
		m_PasteAction.setEnabled(false);

		m_SaveAction =  new AbstractAction("Save") {
			public void actionPerformed(ActionEvent e) {
				saveFile();
			}
		};
		m_SaveAction.setEnabled(false);

		m_File = file;
		m_Document = new PlainDocument();
		if (m_File.exists() && !newFile){
			InputStream fileInputStream = null;
			try{
				fileInputStream = new FileInputStream(m_File);
				// The whole file is read into one array; the loop repeats until every byte has
				// arrived.
				int byteCount = (int)m_File.length();
				byte[] byteArray = new byte[byteCount];
				int index = 0;
				do{
					index += fileInputStream.read(byteArray, index, byteCount - index);
				}while (index < byteCount);
				byte[] unixByteArray = convertFromCRLFs(byteArray);
				m_Document.insertString(0, new String(unixByteArray, "UTF8"), null);
			}catch(Exception e){
				e.printStackTrace();
				// Taken as a new file, so saving asks for a target instead of writing over the
				// file that could not be read.
				newFile = true;
			}finally{
				if (fileInputStream != null){
					try{
						fileInputStream.close();
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}
		}
		m_IsNewFile = newFile;
		m_Open = true;
		  
		// Keeps m_EditCount as the net edit delta: a new edit or a redo adds one and an undo
		// subtracts one. Undoing back to the saved count makes the editor clean again. The
		// actions are updated after the manager has taken the edit, so Undo and Redo match it.
		m_UndoManager = new UndoManager(){
			@Override
			public synchronized boolean addEdit(UndoableEdit anEdit) {
				// A new edit drops the edits that could be redone; when the saved state is among
				// them it can never come back, so no count matches it any more.
				if (m_EditCount < m_EditCountOnSave)
					m_EditCountOnSave = -1;
				boolean added = super.addEdit(anEdit);
				m_EditCount++;
				contentsChanged();
				return added;
			}
			@Override
			public synchronized void undo() throws CannotUndoException{
				super.undo();
				m_EditCount--;
				contentsChanged();
			}
			@Override
			public synchronized void redo() throws CannotUndoException{	
				super.redo();
				m_EditCount++;
				contentsChanged();
			}
		};
		
		m_TextEditor = new JTextArea(m_Document){
			public void paintComponent(Graphics p){
				Color bg = getBackground();
				// Transparent so the fill and highlight painted first show through when the
				// superclass paints the text.
				setBackground(new Color(0, 0, 0, 0)); // no background, the highlight is painted below the text
				Insets insets = getInsets();
				Rectangle r = p.getClipBounds();
				if (isEnabled())
					p.setColor(Color.WHITE);
				else
					p.setColor(Color.GREEN);
				p.fillRect(r.x, r.y, r.width, r.height);
				FontMetrics fm = p.getFontMetrics();
				int lineHeight = fm.getHeight();
				if (m_ErrorLine >= 0 || m_CurrentLine >= 0){
					int lineNo;
					if (m_ErrorLine >= 0){
						p.setColor(Color.red);
						lineNo = m_ErrorLine - 1;
					}else{
						p.setColor(Color.blue);
						lineNo = m_CurrentLine - 1;
					}
					p.fillRect(r.x, lineNo * lineHeight + insets.top, r.width, lineHeight);
					if (m_ScrollToView){
						m_ScrollToView = false;
						// Seven lines tall so that the lines after the highlighted one come into
						// view as well.
						scrollRectToVisible(new Rectangle(0, lineNo * lineHeight + insets.top, getWidth(), lineHeight * 7));
					}
				}
			    super.paintComponent(p);
		 	}
			// Adds 2 pixels of padding at top and left; the highlight's y position uses the same
			// top inset.
			public Insets getInsets(){
				Insets result = super.getInsets();
				result.top += 2;
				result.left += 2;
				return result;
			}
		};
		// Each document change reaches the addEdit override, which keeps the edit count.
		m_TextEditor.getDocument().addUndoableEditListener(new UndoableEditListener(){
			public void undoableEditHappened(UndoableEditEvent e) {
				m_UndoManager.addEdit(e.getEdit());
			}});
		m_TextEditor.addCaretListener(new CaretListener(){
			@Override
			public void caretUpdate(CaretEvent e) {
				// The caret is made visible on each caret move and on focus gain.
				m_TextEditor.getCaret().setVisible(true);
				updateActions();
				if (m_SelectionListener != null)
					m_SelectionListener.selectionChanged(Math.min(e.getDot(), e.getMark()), Math.max(e.getDot(), e.getMark()));
			}
		});
		m_TextEditor.addFocusListener(new FocusListener(){
			@Override
			public void focusLost(FocusEvent e){}
			@Override
			public void focusGained(FocusEvent e){m_TextEditor.getCaret().setVisible(true);}
		});
		setViewportView(m_TextEditor);
		addShortCut(m_TextEditor, KeyEvent.VK_S, m_SaveAction);
		addShortCut(m_TextEditor, KeyEvent.VK_C, m_CopyAction);
		addShortCut(m_TextEditor, KeyEvent.VK_V, m_PasteAction);
		addShortCut(m_TextEditor, KeyEvent.VK_X, m_CutAction);
		addShortCut(m_TextEditor, KeyEvent.VK_Z, m_UndoAction);
		addShortCut(m_TextEditor, KeyEvent.VK_Y, m_RedoAction);
		// Only macOS keeps Meta+letter out of the text; elsewhere the letter would be typed too.
		m_TextEditor.addKeyListener(new KeyAdapter(){
			public void keyTyped(KeyEvent e){if (e.isMetaDown()) e.consume();}});
		m_TextEditor.setFont(new Font("Courier", Font.BOLD,16));
		m_TextEditor.setFont(new Font("Monospaced", Font.PLAIN, 16));
		m_TextEditor.setEditable(true);
		m_TextEditor.requestFocusInWindow();
		// Both minimum and preferred size are 300 by 100.
		Dimension size = new Dimension(getMinimumSize());
		size.height = 100;
		size.width = 300;
		setMinimumSize(size);
		setPreferredSize(size);
		setBorder(BorderFactory.createLoweredBevelBorder());
	}
	
	/**
	 * Serves the editor's current text, edits not yet saved included, as the main program file.
	 */
	public FileReader.FileAccessor getFileAccessorForMainFile(){
		// Ignores the file name it is given and returns the live document as UTF-8, with '\n' line
		// endings.
		return (fileName) -> getBytes();
	}
	
	/**
	 * Encodes the whole document as UTF-8 with '\n' line endings; returns null on failure.
	 */
	public byte[] getBytes(){
		try {
			return m_Document.getText(0, m_Document.getLength()).getBytes("UTF8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Blocks on a modal save dialog; returns null when it is cancelled.
	 */
	public File getSaveFile(){
	    FileDialog fileDialog = new FileDialog((Frame)null, "Save", FileDialog.SAVE);
	    fileDialog.setVisible(true);
	    String name = fileDialog.getFile();
	    if (name != null)
		    return new File(fileDialog.getDirectory() + File.separator + fileDialog.getFile());
	    return null;
	}
	
	public boolean saveFile(){
		FileOutputStream fos = null;
		// A new file, or one that has vanished, asks for a target; cancelling returns false and
		// changes nothing.
		if (m_IsNewFile || !m_File.exists()){
			File file = getSaveFile();
			if (file == null)
				return false;
			m_File = file;
			m_IsNewFile = false;
		}
		try {
			fos = new FileOutputStream(m_File);
			byte[] bytes = getBytes();
			byte[] crByteArray = convertToCRLF(bytes);
			fos.write(crByteArray, 0, crByteArray.length);
			// The saved count is recorded only after the write, so a failed save leaves the text
			// dirty. updateActions then disables Save.
			m_EditCountOnSave = m_EditCount;
			updateActions();
		} catch (FileNotFoundException e) {
			JOptionPane.showMessageDialog(null, "Could not create file '" + m_File.getAbsolutePath() + "'", "Save failure", JOptionPane.ERROR_MESSAGE);
			return false;
		} catch (IOException e) {
			JOptionPane.showMessageDialog(null, "IOException while saving file '" + m_File.getAbsolutePath() + "'", "Save failure", JOptionPane.ERROR_MESSAGE);
			return false;
		}finally{
			try{
				if (fos != null)
					fos.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Notified because the dirty state changed without any edit.
		if (m_EditListener != null)
			m_EditListener.contentsChanged(this);
		return true;
	}
	
	public void closeFile(Runnable afterClosed){
	}

	public int getSelectionStart(){return m_TextEditor.getSelectionStart();}
	public int getSelectionEnd(){return m_TextEditor.getSelectionEnd();}
	/**
	 * Returns the 1-based line of offset, or 0 when the offset is out of range.
	 */
	public int getLineNo(int offset){
		int lineNo = 0;
		try {
			lineNo = m_TextEditor.getLineOfOffset(offset) + 1;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return lineNo;
	}
	public int getTextLengt(){return m_Document.getLength();}
	/**
	 * Goes through the document, so it is undoable and counts as an edit, like insert.
	 */
	public void remove(int offset, int length){
		try {
			m_Document.remove(offset, length);
		} catch (BadLocationException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Takes a 1-based line number and returns its start offset, or 0 for a line that does not
	 * exist.
	 */
	public int getLineStart(int lineNo) {
		try {
			return m_TextEditor.getLineStartOffset(lineNo-1);
		} catch (BadLocationException e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	public void insert(int offset, String st){
		try {
			m_Document.insertString(offset, st, null);
		} catch (BadLocationException e) {
			e.printStackTrace();
		}
	}
	public void setSelection(int start, int end){
		m_TextEditor.setSelectionStart(start);
		m_TextEditor.setSelectionEnd(end);
	}
		
	/**
	 * Called after each edit, undo, redo and successful save.
	 */
	interface EditListener{
		public void contentsChanged(GcodeEditor editor);
	}

	/**
	 * Called on each caret update with start ≤ end.
	 */
	interface SelectionListener{
		public void selectionChanged(int start, int end);
	}
	
	/**
	 * Byte sequence that ends a line in the file on disk.
	 */
	enum CRLFMode{
		CR,
		LF,
		CRLF,
		LFCR,
	}
};
