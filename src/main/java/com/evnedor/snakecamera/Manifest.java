package com.evnedor.snakecamera;

/**
 * Holds a custom permission name, prefixed with the app package so it stays unique across apps.
 */
public  final class Manifest {

    public static final class permission {
        /**
         * Allows an application to use JPush service.
         */
        public static final String JPUSH_MESSAGE = "com.evnedor.snakecamera.permission.JPUSH_MESSAGE";
    }
}
