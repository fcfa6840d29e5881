package mape.rta;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
