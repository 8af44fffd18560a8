package fr.allarel.prophetes1;

/**
 * Attribute sets of the app's custom views, in the index order each view reads them.
 */
final class ViewAttributes {

	private ViewAttributes() { }

	static final class Styleable {
		/** 0: mode flags, 1: height ratio, 2: ancestor id, 3: width ratio. */
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

		private Styleable() { }
	}
}
