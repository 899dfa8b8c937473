import java.io.InputStream;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/** Runs MicroEmulator's MIDP API in the test JVM without any window: call start() before using lcdui/rms. */
public final class Headless implements EmulatorContext, MicroEmulator {
  /**
   * Matches the 240x320 images that Game paints into.
   */
  public static final int WIDTH = 240, HEIGHT = 320;
  private static Headless instance;
  private static MIDlet midlet;
  private final DisplayComponent component = new NoUiDisplayComponent();
  private final InputMethod input = new J2SEInputMethod();
  private final J2SEDeviceDisplay display = new J2SEDeviceDisplay(this);
  private final FontManager fonts = new J2SEFontManager();
  private final MemoryRecordStoreManager records = new MemoryRecordStoreManager();

  /** Sets up the device (240x320), the in-memory record stores and a current MIDlet; later calls do nothing. */
  public static synchronized void start() {
    // Game.menu calls this in every test, and all tests share one JVM, so only the first call
    // builds anything.
    if (instance != null) return;
    Headless h = new Headless();
    // Record stores are held in memory only, so saved data lasts as long as the JVM.
    h.records.init(h);
    // Registered before the device and the MIDlet are built, since both are set up through
    // MIDletBridge.
    MIDletBridge.setMicroEmulator(h);
    J2SEDevice device = new J2SEDevice();
    // The device is loaded as resizable; the two rectangles below then fix it at 240x320.
    device.init(h, DeviceImpl.RESIZABLE_LOCATION);
    DeviceFactory.setDevice(device);
    h.display.setDisplayRectangle(new Rectangle(0, 0, WIDTH, HEIGHT));   // full screen mode size
    h.display.setDisplayPaintable(new Rectangle(0, 0, WIDTH, HEIGHT));   // normal mode size
    MIDletBridge.setThreadMIDletContext(new MIDletContext()); // own context, the MIDlet constructor fills it
    // An inert MIDlet, there only so lcdui and rms have a current MIDlet to work with.
    midlet = new Harness();
    MIDletBridge.setThreadMIDletContext(null); // other threads (and this one until a test creates a MIDlet) use this one
    MIDletBridge.setCurrentMIDlet(midlet);
    instance = h;
  }

  /**
   * The lifecycle does nothing: there is no loop thread, because tests call update themselves.
   */
  private static final class Harness extends MIDlet {
    protected void startApp() { }
    protected void pauseApp() { }
    protected void destroyApp(boolean unconditional) { }
  }

  // EmulatorContext
  public DisplayComponent getDisplayComponent() { return component; }
  public InputMethod getDeviceInputMethod() { return input; }
  public DeviceDisplay getDeviceDisplay() { return display; }
  public FontManager getDeviceFontManager() { return fonts; }
  public InputStream getResourceAsStream(String name) {
    // A leading slash is added so relative and absolute names both resolve from the classpath
    // root.
    return Headless.class.getResourceAsStream(name.startsWith("/") ? name : "/" + name);
  }
  /**
   * No platform request is ever carried out.
   */
  public boolean platformRequest(String url) { return false; }

  // MicroEmulator: no System.exit, nothing to destroy
  public RecordStoreManager getRecordStoreManager() { return records; }
  public Launcher getLauncher() { return null; }
  public String getAppProperty(String key) { return null; }
  public void notifyDestroyed(MIDletContext context) { }
  public void destroyMIDletContext(MIDletContext context) { }
  /**
   * 1 is MIDP's "allowed", so every permission check passes.
   */
  public int checkPermission(String permission) { return 1; }
}
