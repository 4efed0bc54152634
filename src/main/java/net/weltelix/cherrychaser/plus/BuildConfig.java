package net.weltelix.cherrychaser.plus;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
