/*
 * Part of the phone stand-in (see Phone): a spinner that behaves as Android's, telling its
 * listener of a selection once it has laid out the selected view. Robolectric's own tells it at
 * once, with no view.
 */
package stubs;

import android.widget.AbsSpinner;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAdapterView;

/**
 * The body is empty, so this shadow does only what ShadowAdapterView does for AbsSpinner.
 */
@Implements(AbsSpinner.class)
public class PhoneSpinner extends ShadowAdapterView {
}
