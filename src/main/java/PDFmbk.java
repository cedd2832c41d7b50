/*
 * Builds a two-up PDF from a list of PDF files, placing two source pages side by side on each
 * output sheet. Files are added through the open dialog or by drag-and-drop onto the first button;
 * both append to the static array flist and echo the path into the text area. The create button
 * derives an unused output name from the first listed file, then runs twoOnOne or twoOnTwo on the
 * event thread, reading the files in list order as one continuous page stream. The radio buttons,
 * read at that moment, choose layout, placement and name suffix.
 */
import com.lowagie.text.Document;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfImportedPage;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Panel;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * The fields are static so the static drop handler and the static layout methods can reach the
 * widgets and the file list; fn counts the used slots of flist, which starts with room for 100.
 */
public class PDFmbk extends JFrame implements ActionListener {
	static JButton button1,button2;
	static JTextField tfw;
	static JTextArea ta;
	static String fpath,cwidth;
	static File cpath=new File("");
	static JProgressBar pbar=new JProgressBar(1, 100);
	static JRadioButton rbone=new JRadioButton("片面",true);
	static JRadioButton rbtwo=new JRadioButton("両面");
	static JRadioButton rbleft=new JRadioButton("左綴じ",true);
	static JRadioButton rbright=new JRadioButton("右綴じ");
	static int fn=0;
	static File [] flist=new File[100];
	
	public static void main( String[] args ) {
		PDFmbk pm=new PDFmbk();
		pm.setDefaultCloseOperation(EXIT_ON_CLOSE);
		pm.setBounds(10, 10, 360, 300);
		pm.setTitle("PDF make Book");
		
		// Must follow the constructor, because button1 is only assigned there and is null before
		// it.
		new DropTarget(button1,new dtAdapter());
		
		pm.setVisible(true);
	}
	private static class dtAdapter extends DropTargetAdapter {
		public void drop(DropTargetDropEvent event) {
			List listbuf;
			boolean done=false;
			try{
				Transferable fileList		= event.getTransferable();
				DataFlavor[] dataFlavor	= fileList.getTransferDataFlavors();
				for(int i=0; i < dataFlavor.length; i++){
					// Only the file-list flavor is read. Drops of other kinds are never accepted,
					// and the finally block reports only a read file list as a success.
					if(dataFlavor[i].isFlavorJavaFileListType()){
						event.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
						
						listbuf = (List)fileList.getTransferData(dataFlavor[i]);
						done=true;
	
						for(int j=0; j < listbuf.size(); j++){
							// Dropped files are appended after those already listed. List order is
							// the page order of the result. The list grows as needed.
							if(fn==flist.length) flist=Arrays.copyOf(flist,fn*2);
							flist[fn]=(File)listbuf.get(j);
							ta.setText(ta.getText()+flist[fn++].getAbsolutePath()+"\n");
						}
					}
				}

			} catch (IOException e) {
				e.printStackTrace();
			} catch (UnsupportedFlavorException e) {
				e.printStackTrace();
			} finally {
				event.dropComplete(done);
			}
		}
	}
	PDFmbk() {
		// Six equal rows: open button, file list, two radio-button rows, create button, and the
		// progress bar with a label.
		getContentPane().setLayout(new GridLayout(6,1));
		
		button1=new JButton("ファイルを開く (またはここにDrug & Drop)");
		button1.addActionListener(this);
		
		getContentPane().add(button1);
		ta=new JTextArea("",64,10);
		ta.setWrapStyleWord(true);
		ta.setLineWrap(false);
		JScrollPane sp=new JScrollPane(ta);
		sp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		sp.setPreferredSize(new Dimension(200,100));
		getContentPane().add(sp);

		Panel pani = new Panel();
		pani.setLayout(new GridLayout(1,3));
		pani.add(new JLabel("　　印刷の方式"));
		Panel panig = new Panel();
		panig.setLayout(new GridLayout(1,2));
		ButtonGroup igroup=new ButtonGroup();
		igroup.add(rbone);
		igroup.add(rbtwo);
		panig.add(rbone); panig.add(rbtwo);
		pani.add(panig);
		getContentPane().add(pani);
		
		Panel panw = new Panel();
		panw.setLayout(new GridLayout(1,3));
		panw.add(new JLabel("　　綴じる向き"));
		Panel panwg = new Panel();
		panwg.setLayout(new GridLayout(1,2));
		ButtonGroup wgroup=new ButtonGroup();
		wgroup.add(rbleft);
		wgroup.add(rbright);
		panwg.add(rbleft); panwg.add(rbright);
		panw.add(panwg);
		getContentPane().add(panw);
		
		Panel pan=new Panel();
		pan.setLayout(new FlowLayout());
		
		button2=new JButton("作成");
		button2.addActionListener(this);
		button2.setPreferredSize(new Dimension(220,40));
		
		pan.add(button2);
		
		getContentPane().add(pan);

		Panel pans=new Panel();
		pans.setLayout(new FlowLayout());
	
		JLabel lb=new JLabel("   ver. 1.00  by J.Doe 2014/06/21");
		pbar.setValue(0);
		pbar.setPreferredSize(new Dimension(120,30));
		pans.add(pbar);
		pans.add(lb);
		
		getContentPane().add(pans);
	}
	
	/**
	 * paintImmediately is needed because the layout methods run on the event thread, so an
	 * ordinary repaint would not appear until the whole job ends.
	 */
	static void resetpbar(int max){
		pbar.setMaximum(max);
		pbar.setValue(0);
		pbar.paintImmediately(pbar.getVisibleRect());
	}
	
	/**
	 * Each output sheet is twice as wide as page 1 of the first file and equally tall; every
	 * source page is drawn unscaled at x = offset1 or offset2. With left binding and one 3-page
	 * file, sheet 1 gets page 1 at x=0 and page 2 at x=lw, and sheet 2 gets page 3 at x=0 with its
	 * right half empty.
	 */
	static void twoOnOne(String ofname){
		int file_cnt = 0;
		FileOutputStream fos=null;
		try{
			PdfReader reader = new PdfReader(flist[file_cnt++].getAbsolutePath());
			int pageCount = reader.getNumberOfPages();
		
			Rectangle pdfSize = reader.getPageSize(1);
			float lw = pdfSize.getWidth(),offset1,offset2;
			// Left binding puts the earlier page of each pair on the left; right binding swaps the
			// two offsets.
			if (rbleft.isSelected()){
				offset1=0;offset2=lw;
			}else{
				offset2=0;offset1=lw;
			}
			Rectangle sheet= new Rectangle(lw*2, pdfSize.getHeight());
			Document document = new Document(sheet);

			PdfWriter writer = PdfWriter.getInstance(document, fos=new FileOutputStream(ofname));
			document.open();
		
			PdfContentByte cb = writer.getDirectContent(); 
			PdfImportedPage page;
			int cnt=0;
			resetpbar(pageCount);
			while(cnt < pageCount){
				document.newPage();
				cnt++;
				pbar.setValue(cnt);
				pbar.paintImmediately(pbar.getVisibleRect());
				page=writer.getImportedPage(reader, cnt);
				cb.addTemplate(page, 1.0f, 0.0f, 0.0f, 1.0f,offset1, 0);
				// When the current file is used up and another remains, the next one is opened and
				// counting restarts, so a pair can span two files; the progress bar restarts for
				// each file.
				if(cnt == pageCount && file_cnt < fn){
					reader = new PdfReader(flist[file_cnt++].getAbsolutePath());
					pageCount = reader.getNumberOfPages();
					resetpbar(pageCount);
					cnt=0;
				}
				if(cnt < pageCount){
					cnt++;
					pbar.setValue(cnt);
					pbar.paintImmediately(pbar.getVisibleRect());
					page=writer.getImportedPage(reader, cnt);
					cb.addTemplate(page, 1.0f, 0.0f, 0.0f, 1.0f,offset2, 0);
					if(cnt == pageCount && file_cnt < fn){
						reader = new PdfReader(flist[file_cnt++].getAbsolutePath());
						pageCount = reader.getNumberOfPages();
						resetpbar(pageCount);
						cnt=0;
					}
				}
			}
			document.close();
		} catch (Exception e){
			e.printStackTrace();
			// a failed run leaves no partial output behind
			try{ if(fos!=null){ fos.close(); new File(ofname).delete(); } }catch(IOException x){}
		}
	}
	
	/**
	 * Pages are taken four at a time and each group fills two sheets. With left binding and a
	 * 5-page file, sheet 1 shows page 4 at x=0 and page 1 at x=lw, and sheet 2 shows pages 2 and
	 * 3; the second group holds only page 5, so sheet 3 shows page 5 at x=lw and sheet 4 is blank.
	 */
	static void twoOnTwo(String ofname){
		int file_cnt = 0;
		PdfImportedPage pages[]=new PdfImportedPage[4];
		FileOutputStream fos=null;
		try{
			PdfReader reader = new PdfReader(flist[file_cnt++].getAbsolutePath());
			int pageCount = reader.getNumberOfPages();
			
			Rectangle pdfSize = reader.getPageSize(1);
			float lw = pdfSize.getWidth(),offset1,offset2;
			if (rbleft.isSelected()){
				offset1=0;offset2=lw;
			}else{
				offset2=0;offset1=lw;
			}
			Rectangle sheet= new Rectangle(lw*2, pdfSize.getHeight());
			Document document = new Document(sheet);

			PdfWriter writer = PdfWriter.getInstance(document, fos=new FileOutputStream(ofname));
			document.open();
		
			PdfContentByte cb = writer.getDirectContent(); 

			int cnt=0,loop=0;
			resetpbar(pageCount);
			while(cnt < pageCount){
				for(loop=0;loop<4;loop++){
					if(cnt < pageCount){
						cnt++;
						pages[loop]=writer.getImportedPage(reader, cnt);
					}else{
						// Slots past the last page of the last file stay null and are skipped when
						// drawing, leaving blank halves.
						pages[loop]=null;
					}
					// Checked after every slot so that a group of four can continue into the next
					// file.
					if(cnt == pageCount && file_cnt < fn){
						reader = new PdfReader(flist[file_cnt++].getAbsolutePath());
						pageCount = reader.getNumberOfPages();
						resetpbar(pageCount);
						cnt=0;
					}
				}
				// one sheet per four pages: front side holds pages 4 and 1, back side pages 2 and 3
				document.newPage();
				pbar.setValue(cnt);
				pbar.paintImmediately(pbar.getVisibleRect());
				if(pages[3]!=null) cb.addTemplate(pages[3], 1.0f, 0.0f, 0.0f, 1.0f,offset1, 0);
				if(pages[0]!=null) cb.addTemplate(pages[0], 1.0f, 0.0f, 0.0f, 1.0f,offset2, 0);
				document.newPage();
				if(pages[1]!=null) cb.addTemplate(pages[1], 1.0f, 0.0f, 0.0f, 1.0f,offset1, 0);
				if(pages[2]!=null) cb.addTemplate(pages[2], 1.0f, 0.0f, 0.0f, 1.0f,offset2, 0);
			}
			document.close();
		} catch (Exception e){
			e.printStackTrace();
			// a failed run leaves no partial output behind
			try{ if(fos!=null){ fos.close(); new File(ofname).delete(); } }catch(IOException x){}
		}
	}

	public void actionPerformed(ActionEvent event) {

		if(event.getSource().equals(button1)){
			JFileChooser jfc;
			// cpath holds the directory of the last accepted choice; while it is still the initial
			// empty path, the chooser opens at its default directory.
			if(cpath.getPath().equals("")){
				jfc=new JFileChooser(); 
			}else{
				jfc=new JFileChooser(cpath);
			}
			jfc.addChoosableFileFilter(new FileNameExtensionFilter("PDF document (*.pdf)", "pdf"));
			int s=jfc.showOpenDialog(PDFmbk.this);
			if(s==JFileChooser.APPROVE_OPTION){
				cpath=jfc.getCurrentDirectory();
				// One file per approval, appended and grown the same way as dropped files.
				if(fn==flist.length) flist=Arrays.copyOf(flist,fn*2);
				flist[fn]=jfc.getSelectedFile();
				ta.setText(ta.getText()+flist[fn++].getAbsolutePath()+"\n");
			}
		} else if(event.getSource().equals(button2)){
			// With an empty list the create button does nothing.
			if(fn > 0){
				String ofname=flist[0].getAbsolutePath();
				if(new File(ofname).getParent()==null){
					ofname=new File(".").getAbsoluteFile().getParent()+File.separator+ofname;
				}
				File f=new File(ofname);
				String kw;
				// The suffix letters follow the two radio groups: rbone or rbtwo gives S or D, and
				// left or right binding gives L or R.
				if (rbone.isSelected()){
					if (rbleft.isSelected()){
						kw="SL.pdf";
					}else{
						kw="SR.pdf";
					}
				}else{
					if (rbleft.isSelected()){
						kw="DL.pdf";
					}else{
						kw="DR.pdf";
					}
				}
				// replace the extension (any case, or append where there is none) with the suffix
				// until the name no longer clashes with an existing file
				while(f.exists()){
					// For an existing "book.PDF", the lowercase search finds the extension and the
					// name becomes "bookSL.pdf"; if that exists too, the next pass gives
					// "bookSLSL.pdf".
					int l=ofname.toLowerCase().lastIndexOf(".pdf");
					if(l<0) l=ofname.length();
					ofname = ofname.substring(0,l) +kw;
					f=new File(ofname);
				}
				// The chosen method writes the file and, if it fails, closes and deletes it.
				if (rbone.isSelected()){
					twoOnOne(ofname);
				}else{
					twoOnTwo(ofname);
				}
			}
		}
	}
}
