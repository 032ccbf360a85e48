package se.galvilor.stoneridge.start;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import se.galvilor.stoneridge.dds.android.watchface.DdsDigitalIconDrivenWatchFaceService;
import se.galvilor.stoneridge.dds.android.watchface.DdsDigitalImageDrivenWatchFaceService;
import se.galvilor.stoneridge.dds.android.watchface.DdsDigitalLogoDrivenWatchFaceService;
import se.galvilor.stoneridge.dds.android.watchface.DdsDigitalWatchFaceService;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts each watch face as the system binds it, fed by the phone app running its demo and
 * without data, and saves what it draws on a 320 px face under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ServiceHost.class, qualifiers = "w360dp-h640dp")
public class StartWatchFaces {
    private static final int SIZE = 320;
    private static final int BREAK_REMAIN = 0xFF2196F3;
    private static final int UNKNOWN_REMAIN = 0xFF9E9E9E;

    @After
    public void tearDown() {
        PhoneHost.close();
    }

    @Test
    public void eachFaceDrawsTheStatusAndCountdownOfThePhone() throws Exception {
        // The phone runs its demo, dragged to the tenth step: 15 min into the break.
        PhoneHost.seek(PhoneHost.startDemo().get(), 10);

        Bitmap icon = draw(DdsDigitalIconDrivenWatchFaceService.class, "watch_face_icon");
        assertEquals(BREAK_REMAIN, icon.getPixel(SIZE / 2, SIZE / 3 + 27));
        Bitmap logo = draw(DdsDigitalLogoDrivenWatchFaceService.class, "watch_face_logo");
        assertEquals(Color.WHITE, logo.getPixel(SIZE / 2, SIZE / 3 + 39));
        Bitmap image = draw(DdsDigitalImageDrivenWatchFaceService.class, "watch_face_image");
        for (Bitmap face : new Bitmap[] {icon, logo, image}) {
            assertEquals(BREAK_REMAIN, face.getPixel(SIZE * 3 / 4 - 2, (int) (SIZE * 0.8f) + 2));
        }
    }

    @Test
    public void eachFaceDrawsTheEmptyStateWithoutData() throws Exception {
        Bitmap icon = draw(DdsDigitalIconDrivenWatchFaceService.class, "watch_face_icon_empty");
        Bitmap logo = draw(DdsDigitalLogoDrivenWatchFaceService.class, "watch_face_logo_empty");
        Bitmap image = draw(DdsDigitalImageDrivenWatchFaceService.class, "watch_face_image_empty");
        assertEquals(Color.BLACK, icon.getPixel(SIZE / 2, SIZE / 3 + 27));
        assertEquals(Color.BLACK, logo.getPixel(SIZE / 2, SIZE / 3 + 39));
        for (Bitmap face : new Bitmap[] {icon, logo, image}) {
            assertEquals(UNKNOWN_REMAIN, face.getPixel(SIZE * 3 / 4 - 2, (int) (SIZE * 0.8f) + 2));
        }
    }

    private static Bitmap draw(Class<? extends DdsDigitalWatchFaceService> faceClass, String name) throws Exception {
        DdsDigitalWatchFaceService face = Robolectric.buildService(faceClass).create().get();
        DdsDigitalWatchFaceService.Engine engine = face.onCreateEngine();
        engine.onCreate(null);
        shadowOf(getMainLooper()).idle();
        Bitmap bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        engine.onDraw(new Canvas(bitmap), new Rect(0, 0, SIZE, SIZE));
        engine.onDestroy();
        return WearScreens.save(bitmap, name);
    }
}
