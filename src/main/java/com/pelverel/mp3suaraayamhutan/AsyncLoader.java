package com.pelverel.mp3suaraayamhutan;

import android.os.AsyncTask;

/**
 * A track-info lookup in the background. A screen keeps the one in flight so that cancelling
 * its progress dialog can cancel it; a cancelled lookup calls no listener.
 */
abstract class AsyncLoader<Params, Result> extends AsyncTask<Params, Void, Result> {
}
