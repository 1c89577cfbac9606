/*
 * Declares an empty Fragment subclass with no behaviour of its own.
 */
package com.zentalia.music;

import androidx.fragment.app.Fragment;

public class SecondFragment extends Fragment {
}
