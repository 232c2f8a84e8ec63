package com.dravinor.wallpaper.hd_4k

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.SurfaceTexture
import android.os.Looper
import android.service.wallpaper.WallpaperService
import android.view.Surface
import com.android.internal.view.BaseSurfaceHolder
import io.flutter.plugin.common.MethodCall
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

// Plays the parts of the app's hosts for the tests and the start: the Flutter UI that sends channel
// calls, and the wallpaper system that gives an engine its surface.

fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

/** Sends [method] on the app's channel; the returned list gets each reply. */
fun MainActivity.send(method: String, arguments: Map<String, Any?>?): List<Any?> {
    val replies = ArrayList<Any?>()
    flutterEngine!!.dartExecutor.binaryMessenger.send("wallpaper.hd_4k/video", MethodCall(method, arguments)) { replies.add(it) }
    return replies
}

/** Idles the main looper, where Glide and Dispatchers.Main deliver, until [done] or about 5 s. */
fun idleUntil(done: () -> Boolean): Boolean {
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return true
        Thread.sleep(10)
    }
    return false
}

/** The wallpaper system's surface: lockCanvas gives a canvas over a bitmap; frames counts posts. */
class TestSurfaceHolder : BaseSurfaceHolder() {
    var frames = 0
    private val bitmap = Bitmap.createBitmap(108, 192, Bitmap.Config.ARGB_8888)

    init {
        mSurface = Surface(SurfaceTexture(0))
    }

    override fun lockCanvas() = Canvas(bitmap)
    override fun unlockCanvasAndPost(canvas: Canvas) {
        frames++
    }
    override fun onUpdateSurface() {}
    override fun onRelayoutContainer() {}
    override fun onAllowLockCanvas() = true
    override fun isCreating() = false
    override fun setKeepScreenOn(screenOn: Boolean) {}
}

/** What the wallpaper system does once the user confirms the picker: the engine gets a shown surface. */
fun <S : WallpaperService> showWallpaper(service: Class<S>, holder: TestSurfaceHolder): WallpaperService.Engine {
    val engine = Robolectric.buildService(service).create().get().onCreateEngine()
    WallpaperService.Engine::class.java.getDeclaredField("mSurfaceHolder").apply { isAccessible = true }.set(engine, holder)
    engine.onCreate(holder)
    engine.onSurfaceCreated(holder)
    engine.onVisibilityChanged(true)
    return engine
}

@Suppress("UNCHECKED_CAST")
fun <T> WallpaperService.Engine.field(name: String) = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this) as T
