/*
 * Stand-in for libtsc_media, the transcoding SDK's native engine, which can't be had here.
 * TscTranscode loads it before libtsc_media_jni. The stand-in engine (handle, progress and the
 * licence check that always refuses) lives in libtsc_media_jni, so that library needs no link to
 * this one; this library only has to exist: it exports nothing.
 */
