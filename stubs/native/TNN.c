/*
 * Stand-in for libTNN, the neural-network inference runtime that the image-enhancement engine
 * (libtsrsdk) runs its models on; it can't be had here. TSRSdk only loads it and declares no
 * native method of its own on it, so the stand-in library only has to exist: it exports nothing.
 */
