package ly.img.android.pesdk.ui.activity

import android.app.Activity
import android.graphics.PixelFormat
import android.graphics.SurfaceTexture
import android.os.Looper
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import ly.img.android.AppContextProvider
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.sdk.PhotoEditorSettingsList
import ly.img.android.sdk.VideoEditorSettingsList
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Starts the photo or the video editor with [list] through its builder, as a host does, runs
 * [check] with it and closes it again.
 */
fun withEditor(list: StateHandler, check: (EditorActivity) -> Unit) {
  val host = Robolectric.buildActivity(Activity::class.java).setup().get()
  when (list) {
    is PhotoEditorSettingsList -> PhotoEditorBuilder(host).setSettingsList(list).start(host, 7)
    is VideoEditorSettingsList -> VideoEditorBuilder(host).setSettingsList(list).start(host, 7)
  }
  val intent = shadowOf(host).nextStartedActivityForResult.intent
  @Suppress("UNCHECKED_CAST")
  val controller = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<EditorActivity>, intent).setup()
  try {
    check(controller.get())
  } finally {
    controller.pause().stop().destroy()
    shadowOf(Looper.getMainLooper()).idle()
    // The editor's theme stays on the static decoder context otherwise.
    ImageSource.defaultThemeContext = AppContextProvider.getAppContext()
  }
}

/**
 * The stage's surface appears, as the window manager reports it on a device.
 */
fun showSurface(stage: SurfaceView) {
  val holder = object : SurfaceHolder by stage.holder {
    override fun getSurface() = Surface(SurfaceTexture(1))
  }
  for (callback in shadowOf(stage).fakeSurfaceHolder.callbacks) {
    callback.surfaceCreated(holder)
    callback.surfaceChanged(holder, PixelFormat.RGBA_8888, stage.width, stage.height)
  }
}
