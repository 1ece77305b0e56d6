/*
 * Checks that photo and video settings lists keep their values after being put in an Intent,
 * written to a Parcel and read back. fill sets source, output and trim values, and check verifies
 * them together with the default theme. The photo test also checks a JPEG quality, a crop aspect
 * added after the default ones, and that an EditorStateHandler built from the read-back list
 * returns one save settings object for both the base and the photo class. The video list must come
 * back with VideoEditorSaveSettings.
 */
package ly.img.android.pesdk.backend.model.state.manager

import android.content.Intent
import android.net.Uri
import android.os.Parcel
import ly.img.android.R
import ly.img.android.model.base.CropAspectAsset
import ly.img.android.pesdk.backend.model.constant.OutputType
import ly.img.android.pesdk.backend.model.state.LoadSettings
import ly.img.android.pesdk.backend.model.state.PhotoEditorSaveSettings
import ly.img.android.pesdk.backend.model.state.SaveSettings
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoEditorSaveSettings
import ly.img.android.pesdk.ui.model.state.UiConfigTheme
import ly.img.android.sdk.PhotoEditorSettingsList
import ly.img.android.sdk.VideoEditorSettingsList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The list as the editor gets it: in an Intent, written to a Parcel and read back. */
fun throughIntent(list: StateHandler): StateHandler {
  val parcel = Parcel.obtain()
  // Putting the list in an Intent and writing the Intent to a Parcel sends it through the
  // Parcelable path the editor receives.
  Intent().putExtra("list", list).writeToParcel(parcel, 0)
  // Rewinds the parcel so the Intent is read from its start.
  parcel.setDataPosition(0)
  val intent = Intent.CREATOR.createFromParcel(parcel)
  parcel.recycle()
  // The extras are unparcelled with this class loader, so the state classes can be resolved when
  // the list is read.
  intent.setExtrasClassLoader(StateHandler::class.java.classLoader)
  return intent.getParcelableExtra("list")!!
}

@RunWith(RobolectricTestRunner::class)
class SettingsListTest {

  /**
   * Trim times are 1_000 and 9_000 ns, and the output is set as a user Uri, which check expects as
   * OutputType.USER_URI.
   */
  private fun fill(list: StateHandler) {
    list.getState(LoadSettings::class.java).sourceUri = Uri.parse("file:///tmp/in.mp4")
    list.getState(SaveSettings::class.java).setUserOutput(Uri.parse("file:///tmp/out.mp4"))
    list.getState(TrimSettings::class.java).apply {
      startTimeInNanoseconds = 1_000L
      endTimeInNanoseconds = 9_000L
    }
  }

  private fun check(list: StateHandler) {
    assertEquals(Uri.parse("file:///tmp/in.mp4"), list.getState(LoadSettings::class.java).sourceUri)
    val save = list.getState(SaveSettings::class.java)
    assertEquals(OutputType.USER_URI, save.outputType)
    assertEquals(Uri.parse("file:///tmp/out.mp4"), save.outputUri)
    assertEquals(1_000L, list.getState(TrimSettings::class.java).startTimeInNanoseconds)
    assertEquals(9_000L, list.getState(TrimSettings::class.java).endTimeInNanoseconds)
    // fill never sets a theme, so this checks that the default survives the round trip.
    assertEquals(R.style.PESDKMobileUIDefaultTheme, list.getState(UiConfigTheme::class.java).theme)
  }

  @Test
  fun photoAndVideoListsKeepTheirValuesThroughAnIntent() {
    val list = PhotoEditorSettingsList()
    fill(list)
    // Looking the settings up by PhotoEditorSaveSettings gives the object whose JPEG quality must
    // survive.
    list.getState(PhotoEditorSaveSettings::class.java).jpegQuality = 95
    list.assetConfig.addConfigs(CropAspectAsset("imgly_crop_5_4", 5, 4, false))

    val back = throughIntent(list)
    check(back)
    val save = back.getState(SaveSettings::class.java) as PhotoEditorSaveSettings
    assertEquals(95, save.jpegQuality)
    val ratios = back.assetConfig.getAssetList(CropAspectAsset::class.java)
    // The defaults begin with free crop and 1:1, and the added 5:4 aspect must come last, after
    // all defaults.
    assertEquals(listOf(CropAspectAsset.FREE_CROP.id, "imgly_crop_1_1"), ratios.take(2).map { it.id })
    assertEquals("imgly_crop_5_4", ratios.last().id)

    // Both lookups must return the same read-back save settings instance, whether asked by base
    // class or by photo class.
    val handler = EditorStateHandler(RuntimeEnvironment.getApplication(), back)
    assertSame(save, handler[SaveSettings::class])
    assertSame(save, handler[PhotoEditorSaveSettings::class])

    val video = VideoEditorSettingsList()
    fill(video)
    val videoBack = throughIntent(video)
    check(videoBack)
    // The video list's SaveSettings must come back as exactly VideoEditorSaveSettings.
    assertEquals(VideoEditorSaveSettings::class.java, videoBack.getState(SaveSettings::class.java).javaClass)
  }
}
