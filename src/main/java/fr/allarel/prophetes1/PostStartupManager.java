package fr.allarel.prophetes1;

/**
 * Process-wide singleton that the application creates at the end of its start, after analytics
 * and ads are set up. Reading Holder.INSTANCE creates it.
 */
public class PostStartupManager {
    private PostStartupManager() { }

    /** The class loader creates INSTANCE once, on its first read. */
    static class Holder {
        static final PostStartupManager INSTANCE = new PostStartupManager();
    }
}
