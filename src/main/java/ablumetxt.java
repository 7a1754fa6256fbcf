/*
 * MIDlet entry point that builds the file browser once in its constructor and shows it whenever
 * the application starts or resumes.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class ablumetxt extends MIDlet {
	private FileBrowser browser; //Dateiauswahl
	
	public ablumetxt() {
		browser = new FileBrowser(this);
	}
	
	public void startApp() {
		Display display = Display.getDisplay(this);
		display.setCurrent(browser);
	}
	
	public void pauseApp() {
		
	}
	
	public void destroyApp(boolean unconditional) {
		
	}
}
