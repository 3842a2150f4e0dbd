/*
 * Entry point that applies the Nimbus look and feel and opens MainWindow; loadDXF parses a DXF
 * stream and prints its $TEXTSIZE system variable.
 */
package ellelio;

import java.io.InputStream;

import javax.swing.JFrame;
import javax.swing.UIManager;

public class ElleLioMain 
{
	void loadDXF(InputStream istream)
	{
		DxfFile f = new DxfFile(istream);
		
	    double textsize = f.getSysVarDouble("$TEXTSIZE");
		System.out.println(textsize);
	}
	
	void run()
	{
	    loadDXF(getClass().getResourceAsStream("test5.dxf"));
	}
	
	static void setLookAndFeel()
	{
		try {
            UIManager.setLookAndFeel("javax.swing.plaf.nimbus.NimbusLookAndFeel");
            JFrame.setDefaultLookAndFeelDecorated(false);
        } catch (Exception ex) {
            // If Nimbus cannot be set, the trace is printed and the default look and feel stays.
            ex.printStackTrace();
        }	
	}

	public static void main(String... args)
	{
		setLookAndFeel();
		new MainWindow();
	}
}
