/*
 * Places one widget the way a launcher does and opens Config for it, then saves the rendered
 * screen as a PNG. pairedDevice builds a shadow BluetoothDevice with an address and a name, and
 * ConfigTest uses it too. placeWidget pairs two devices, creates the widget through the shadow
 * AppWidgetManager and starts Config with ACTION_APPWIDGET_CONFIGURE and the widget id. It then
 * draws the decor view into an ARGB_8888 bitmap and writes it to target/config.png. NATIVE
 * graphics mode makes Robolectric draw real pixels.
 */
package ua.ellerel.btbatterymonpro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * The program's start, run by the README's start command. Robolectric stands in for the phone:
 * this does the launcher's part of placing a widget, opens Config for it and writes a picture of
 * the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	static BluetoothDevice pairedDevice(String address, String name) {
		BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
		// The name is set on the shadow, which is where Config's getName call reads it.
		shadowOf(device).setName(name);
		return device;
	}

	@Test
	public void placeWidget() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<BluetoothDevice>(Arrays.asList(
				pairedDevice("00:11:22:33:44:55", "Headset"), pairedDevice("66:77:88:99:AA:BB", "Speaker"))));
		int widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(WidgetBase.class, R.layout.widget);
		Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(app, Config.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		Activity config = Robolectric.buildActivity(Config.class, intent).setup().get();
		View screen = config.getWindow().getDecorView();
		// createBitmap requires width and height above zero, so the decor view must have been laid
		// out by setup().
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File file = new File("target/config.png");
		// The path is relative to the working directory, and try-with-resources closes the stream
		// even if compress throws.
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality argument of 100 has no effect on it.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Config screen: " + file.getAbsolutePath());
	}
}
