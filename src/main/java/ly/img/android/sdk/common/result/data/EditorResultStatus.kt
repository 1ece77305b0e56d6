/*
 * Gives EditorResult.ResultStatus a shorter alias here; both name one type.
 */
package ly.img.android.sdk.common.result.data

import ly.img.android.result.EditorResult

typealias EditorResultStatus = EditorResult.ResultStatus
