/*
 * Tests the PDFmbk window end to end through its static fields. One main call opens a single
 * window for the whole class, and reset restores its list, text area and radio buttons before each
 * test. Tests build small PDFs in a fresh temp directory, click the make button and read the
 * output back. sheets reduces each output page to a "left|right" label, so the expected lists
 * state the imposition order directly.
 */
import static org.junit.Assert.*;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.awt.Container;
import java.awt.Point;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// Drives the window that PDFmbk.main opens (needs a display, e.g. xvfb-run).
public class PDFmbkTest {
	/**
	 * Recreated before every test, so file counts and output names never collide across tests.
	 */
	static File dir;

	@BeforeClass
	public static void start() throws Exception {
		PDFmbk.main(new String[0]);
	}

	@Before
	public void reset() throws Exception {
		dir=Files.createTempDirectory("pdfmbk").toFile();
		// Runs on the event thread and waits, so the shared Swing state is reset before the test
		// body starts.
		SwingUtilities.invokeAndWait(() -> {
			// fn counts the used slots of flist; zeroing it empties the list without clearing the
			// array, which emptyListWritesNothing relies on.
			PDFmbk.fn=0;
			PDFmbk.ta.setText("");
			PDFmbk.rbone.setSelected(true);
			PDFmbk.rbleft.setSelected(true);
		});
	}

	// a PDF of n pages of size w x 300, labelled p1, p2, ...
	static File mk(String name, String p, int n, float w) throws Exception {
		File f=new File(dir, name);
		Document d=new Document(new Rectangle(w, 300));
		PdfWriter.getInstance(d, new FileOutputStream(f));
		d.open();
		for(int i=1;i<=n;i++){
			d.newPage();
			d.add(new Paragraph(p+i));
		}
		d.close();
		return f;
	}

	static void add(File... fs) {
		for(File f: fs){
			// Writes straight into flist and never touches ta, so tests that check ta set it
			// themselves.
			PDFmbk.flist[PDFmbk.fn++]=f;
		}
	}

	static void make() throws Exception {
		// The assertions right after make read the output file, so they rely on the click's action
		// finishing its work before doClick returns.
		SwingUtilities.invokeAndWait(() -> PDFmbk.button2.doClick());
	}

	// each output page as "left|right", "-" for an empty half; checks the page width
	static List<String> sheets(File f, float w) throws Exception {
		PdfReader r=new PdfReader(f.getAbsolutePath());
		List<String> l=new ArrayList<>();
		for(int p=1;p<=r.getNumberOfPages();p++){
			assertEquals(w, r.getPageSize(p).getWidth(), 0.01);
			// Page labels in reading order, paired by index with the drawn objects found below.
			String[] lb=new PdfTextExtractor(r).getTextFromPage(p).trim().split("\\s+");
			// ISO-8859-1 maps each content byte to one char; the pattern catches a translate-only
			// cm followed by Do, with the x offset in group 1.
			Matcher m=Pattern.compile("1 0 0 1 (\\S+) 0 cm\\s*/\\S+ Do").matcher(new String(r.getPageContent(p), "ISO-8859-1"));
			String[] s={"-","-"};
			for(int i=0;m.find();i++){
				// x 0 fills the left half and any other x fills the right, so "1 0 0 1 200 0 cm"
				// puts the label in slot 1.
				s[Float.parseFloat(m.group(1))==0 ? 0 : 1]=lb[i];
			}
			l.add(s[0]+"|"+s[1]);
		}
		r.close();
		return l;
	}

	static JFileChooser chooser() throws Exception {
		// Polls up to 200 times at 50 ms (about 10 s) because the chooser is opened with
		// invokeLater and shows up asynchronously.
		for(int t=0;t<200;t++){
			for(Window w: Window.getWindows()){
				if(w instanceof JDialog && w.isShowing()){
					Container c=((JDialog)w).getContentPane();
					if(c.getComponent(0) instanceof JFileChooser) return (JFileChooser)c.getComponent(0);
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no file chooser shown");
	}

	@Test
	public void startShowsWindowWithDropTarget() {
		assertTrue(PDFmbk.button1.isShowing());
		assertEquals("PDF make Book", ((PDFmbk)SwingUtilities.getWindowAncestor(PDFmbk.button1)).getTitle());
		assertNotNull(PDFmbk.button1.getDropTarget());
	}

	@Test
	public void openButtonAddsChosenFile() throws Exception {
		File a=mk("a.pdf", "A", 1, 200);
		// An empty cpath should make the first chooser start in the default directory; after a
		// pick, the next one opens in the picked file's directory.
		PDFmbk.cpath=new File("");
		SwingUtilities.invokeLater(() -> PDFmbk.button1.doClick());
		JFileChooser c=chooser();
		assertEquals(new JFileChooser().getCurrentDirectory(), c.getCurrentDirectory());
		assertTrue(Arrays.stream(c.getChoosableFileFilters()).anyMatch(x -> x.getDescription().equals("PDF document (*.pdf)")));
		SwingUtilities.invokeAndWait(() -> { c.setSelectedFile(a); c.approveSelection(); });
		// An empty task flushes events already queued, so ta is updated before it is read.
		SwingUtilities.invokeAndWait(() -> {});
		assertEquals(a.getAbsolutePath()+"\n", PDFmbk.ta.getText());

		SwingUtilities.invokeLater(() -> PDFmbk.button1.doClick());
		JFileChooser c2=chooser();
		assertEquals(dir.getCanonicalFile(), c2.getCurrentDirectory().getCanonicalFile());
		SwingUtilities.invokeAndWait(() -> c2.cancelSelection());
		SwingUtilities.invokeAndWait(() -> {});
		assertEquals(1, PDFmbk.fn);
		assertEquals(a.getAbsolutePath()+"\n", PDFmbk.ta.getText());
	}

	static boolean drop(Transferable t) {
		boolean[] ok={false};
		// The overrides stand in for a real drag session, and dropComplete records the result the
		// handler reports.
		PDFmbk.button1.getDropTarget().drop(new DropTargetDropEvent(PDFmbk.button1.getDropTarget().getDropTargetContext(),
				new Point(1,1), DnDConstants.ACTION_MOVE, DnDConstants.ACTION_COPY_OR_MOVE) {
			public Transferable getTransferable() { return t; }
			public void acceptDrop(int a) {}
			public void rejectDrop() {}
			public void dropComplete(boolean b) { ok[0]=b; }
		});
		return ok[0];
	}

	@Test
	public void dropAppendsFilesInOrder() throws Exception {
		File a=new File(dir, "a.pdf"), b=new File(dir, "b.pdf"), c=new File(dir, "c.pdf");
		add(a);
		PDFmbk.ta.setText(a.getAbsolutePath()+"\n");
		// A plain string carries no file list, so the drop must report failure and leave fn at 1.
		assertFalse(drop(new StringSelection("text")));
		assertEquals(1, PDFmbk.fn);
		assertTrue(drop(new Transferable() {
			public DataFlavor[] getTransferDataFlavors() { return new DataFlavor[]{DataFlavor.javaFileListFlavor}; }
			public boolean isDataFlavorSupported(DataFlavor f) { return true; }
			public Object getTransferData(DataFlavor f) { return Arrays.asList(b, c); }
		}));
		assertEquals(3, PDFmbk.fn);
		assertArrayEquals(new File[]{a, b, c}, Arrays.copyOf(PDFmbk.flist, 3));
		assertEquals(a.getAbsolutePath()+"\n"+b.getAbsolutePath()+"\n"+c.getAbsolutePath()+"\n", PDFmbk.ta.getText());
	}

	@Test
	public void oneSidedPutsTwoPagesOnEachSheet() throws Exception {
		add(mk("a.pdf", "A", 3, 200), mk("b.pdf", "B", 2, 300));
		make();
		// Pages A1 A2 A3 B1 B2 are paired in sequence, and the odd last page leaves the right half
		// empty; pbar counts the two input files.
		assertEquals(Arrays.asList("A1|A2", "A3|B1", "B2|-"), sheets(new File(dir, "aSL.pdf"), 400));
		assertEquals(2, PDFmbk.pbar.getMaximum());
		assertEquals(2, PDFmbk.pbar.getValue());
		make();
		assertTrue(new File(dir, "aSLSL.pdf").exists());
		PDFmbk.rbright.setSelected(true);
		make();
		// Right binding swaps the halves of each sheet.
		assertEquals(Arrays.asList("A2|A1", "B1|A3", "-|B2"), sheets(new File(dir, "aSR.pdf"), 400));
		// an upper-case extension is replaced as well
		PDFmbk.fn=0;
		add(mk("c.PDF", "C", 1, 200));
		make();
		assertEquals(Arrays.asList("-|C1"), sheets(new File(dir, "cSR.pdf"), 400));
	}

	@Test
	public void twoSidedMakesBookletSheets() throws Exception {
		add(mk("a.pdf", "A", 2, 200), mk("b.pdf", "B", 3, 200));
		PDFmbk.rbtwo.setSelected(true);
		make();
		// With pages numbered 1 to 5 in order, left binding expects 4|1, 2|3 and -|5; right
		// binding mirrors each sheet.
		assertEquals(Arrays.asList("B2|A1", "A2|B1", "-|B3"), sheets(new File(dir, "aDL.pdf"), 400));
		PDFmbk.rbright.setSelected(true);
		make();
		assertEquals(Arrays.asList("A1|B2", "B1|A2", "B3|-"), sheets(new File(dir, "aDR.pdf"), 400));
	}

	@Test
	public void emptyListWritesNothing() throws Exception {
		PDFmbk.flist[0]=mk("a.pdf", "A", 1, 200);
		make();
		// Only a.pdf is left in dir, so nothing was written.
		assertEquals(1, dir.list().length);
	}
}
