/* Stand-in for the key-exchange library's native part: empty, so that
   System.loadLibrary("sakep-client") succeeds. The work is done in Java by
   com.samsung.security.client.jni.Bridge (stubs/java). */
