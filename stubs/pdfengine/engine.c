/* Stand-in for the native PDF engine library (libistylepdfengine): its work is done in Engine.java, reached through engine_jni.c. */
