package chris.cooper.androids.full;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
