package fr.allarel.prophetes1;

import com.bumptech.glide.f_2;

/**
 * Glide configuration to control it globally.
 */
public class GlideConfiguration implements com.bumptech.glide.d.a {

	@Override
	public final void a(f_2 builder) {
		// Every Glide load prefers full 32-bit ARGB_8888 bitmaps, at the cost of more memory per
		// image.
		builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
	}

}
