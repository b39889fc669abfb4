/* Stands in for libzangicore.so, the native call/messaging engine: an empty library, so that
 * ReLinker.loadLibrary(context, "zangicore") finds it on java.library.path. The engine's work is
 * done by the Java stand-in stubs/com/zalrebex/zangi/core/wrapper/ZangiWrapper.java. */
