// Stand-in for the device around the app: its touch screen, NFC reader, camera, Wi-Fi and the
// separate payment app (com.fenlalio.top). prepare() sets them up under Robolectric; main() is the
// program's start: it starts the card server stand-in and runs a Session, which launches
// MainActivity and reads device actions, one a line (see README).
package device;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.nfc.NfcAdapter;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import cardserver.CardServer;

public class Device {
    /** An enabled NFC reader, Wi-Fi, a back camera with its permission, and the payment app when pos. */
    public static void prepare(boolean pos) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), wifi);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        if (pos) {
            PackageInfo payment = new PackageInfo();
            payment.packageName = "com.fenlalio.top";
            shadowOf(app.getPackageManager()).installPackage(payment);
        }
    }

    /** Arguments: [--no-pos] [actions file]; without a file the actions come from standard input. */
    public static void main(String[] args) throws Exception {
        CardServer server = new CardServer();
        System.setProperty("fc.server", "http://127.0.0.1:" + server.start(Integer.getInteger("fc.port", 0)));
        for (String arg : args) {
            if (arg.equals("--no-pos")) System.setProperty("device.pos", "false");
            else System.setProperty("device.actions", arg);
        }
        Result result = new JUnitCore().run(Session.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        server.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
