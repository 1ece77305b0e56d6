package ly.img.android.result

import android.content.Intent
import android.net.Uri
import ly.img.android.EditorProduct
import ly.img.android.extras.IntentExtras
import ly.img.android.pesdk.backend.model.state.manager.StateHandler

/**
 * This is the setting result class.
 */
class EditorResult(val intent: Intent) {

  /**
   * The internal Result keys
   */
  private enum class ResultKey(overrideName: String? = null) {
    RESULT_STATUS,
    SETTINGS_LIST,
    SOURCE_URI,
    RESULT_URI,
    PRODUCT;

    /**
     * Every constant leaves overrideName unset, so each key equals its enum name, which is what
     * LegacyKeys exposes.
     */
    val key = overrideName ?: name
  }

  /**
   * Thrown by init when the intent lacks the IS_IMGLY_RESULT marker.
   */
  class InvalidResultException : RuntimeException("This intent is not an EditorSDKResult.")

  private val productKey = ResultKey.PRODUCT
  private val sourceUriKey = ResultKey.SOURCE_URI
  private val resultUriKey = ResultKey.RESULT_URI
  private val resultStatusKey = ResultKey.RESULT_STATUS
  private val settingsListKey = ResultKey.SETTINGS_LIST

  /**
   * Wrapping any intent whose IS_IMGLY_RESULT extra is missing or false throws, so only intents
   * marked by Builder are accepted.
   */
  init {
    if (!intent.getBooleanExtra("IS_IMGLY_RESULT", false)) {
      throw InvalidResultException()
    }
  }

  /**
   * Checks whether the exported file differs from the source file.
   */
  private val uriChanged by lazy { getResultUri() != getSourceUri() }

  /**
   * Returns the result uri.
   */
  fun getResultUri(): Uri? = IntentExtras.getExtra(intent, resultUriKey.key, Uri::class)


  /**
   * Returns the source uri.
   */
  @Suppress("MemberVisibilityCanBePrivate")
  fun getSourceUri(): Uri? = IntentExtras.getExtra(intent, sourceUriKey.key, Uri::class)

  /**
   * Returns the status, the product and the settings list of the result.
   */
  fun getResultStatus(): ResultStatus? = IntentExtras.getExtra(intent, resultStatusKey.key, ResultStatus::class)

  fun getProduct(): EditorProduct? = IntentExtras.getExtra(intent, productKey.key, EditorProduct::class)

  fun getSettingsList(): StateHandler? = IntentExtras.getExtra(intent, settingsListKey.key, StateHandler::class)

  /**
   * The status of the result.
   */
  enum class ResultStatus {

    /**
     * Cancellation triggered by the user.
     */
    CANCELED,

    /**
     * Cancellation triggered by the system.
     */
    CANCELED_BY_SYSTEM,

    /**
     * Editor is done but did not start an Export.
     */
    DONE_WITHOUT_EXPORT,

    /**
     * Editor started an Export.
     */
    EXPORT_STARTED,

    /**
     * Editor finished an export.
     */
    EXPORT_DONE
  }

  /**
   * The builder class to create an [EditorResult].
   * You create an new result and set the extras for it.
   *
   * The extras for an result are:
   *  - The [ResultStatus]
   *  - The [EditorProduct]
   *  - The [Uri] for the resultUri
   *  - The [Uri] for the sourceUri
   *  - The [StateHandler] for the settingsList
   */
  class Builder {
    /**
     * The passed Intent itself is stored and written to, so every extra ends up in the caller's
     * instance.
     */
    val intent: Intent
    /**
     * Gets the current [ResultStatus]
     */
    val status: ResultStatus
    private val result: EditorResult


    /**
     * Creates new [EditorResult] based on the passed [Intent].
     */
    @JvmOverloads
    constructor(status: ResultStatus, intent: Intent = Intent()) {
      this.intent = intent
      // The marker must be set before EditorResult(intent) below, otherwise its init throws
      // InvalidResultException.
      this.status = status.also {
        intent.putExtra("IS_IMGLY_RESULT", true)
      }
      result = EditorResult(intent).also {
        it.setResultStatus(status)
      }
    }

    /**
     * Set the EditorProduct of the resultUri.
     */
    fun setProduct(value: EditorProduct) {
      result.setProduct(value)
    }

    /**
     * Set the resultUri. Null values are ignored.
     */
    var resultUri: Uri?
      get() = result.getResultUri()
      set(uri) {
        // A null leaves any stored Uri in place, so the builder can never clear it, although
        // setResultUri itself accepts null.
        if (uri != null) result.setResultUri(uri)
      }

    /**
     * Set the sourceUri. Null values are ignored.
     */
    var sourceUri: Uri?
      get() = result.getSourceUri()
      set(uri) {
        if (uri != null) result.setSourceUri(uri)
      }

    /**
     * Set the settingsList.
     */
    fun setSettingsList(settingsList: StateHandler) {
      result.setSettingsList(settingsList)
    }
  }

  /**
   * Legacy names of the result keys.
   */
  @Suppress("DEPRECATION")
  @Deprecated("Wrap your intent with EditorSDKResult(intent) instead.")
  object LegacyKeys {
    /**
     * These use the raw enum names and match the real keys only while no ResultKey sets
     * overrideName.
     */
    @JvmField
    val settingsListKey = ResultKey.SETTINGS_LIST.name

    @JvmField
    val sourceUriKey = ResultKey.SOURCE_URI.name

    @JvmField
    val resultUriKey = ResultKey.RESULT_URI.name
  }

  fun setProduct(product: EditorProduct) {
    IntentExtras.putExtra(intent, productKey.key, EditorProduct::class, product)
  }

  fun setResultUri(resultUri: Uri?) {
    IntentExtras.putExtra(intent, resultUriKey.key, Uri::class, resultUri)
  }

  fun setSourceUri(sourceUri: Uri?) {
    IntentExtras.putExtra(intent, sourceUriKey.key, Uri::class, sourceUri)
  }

  fun setResultStatus(state: ResultStatus) {
    IntentExtras.putExtra(intent, resultStatusKey.key, ResultStatus::class, state)
  }

  fun setSettingsList(settingsList: StateHandler) {
    IntentExtras.putExtra(intent, settingsListKey.key, StateHandler::class, settingsList)
  }
}
