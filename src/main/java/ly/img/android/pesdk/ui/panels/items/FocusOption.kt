package ly.img.android.pesdk.ui.panels.items

/**
 * An option of the focus tool: 0 none, 1 radial, 2 mirrored, 3 linear, 4 gaussian.
 */
typealias FocusOption = QuickOptionItem
