package overlay

import androidx.fragment.app.Fragment

/**
 * A fragment shown over the current screen. While one is visible, MainActivity keeps its loading
 * indicator off.
 */
open class OverlayFragment : Fragment()
