package com.mivorio.dev763908.app1073451;

import android.os.AsyncTask;

/**
 * Base of the tasks that fetch what a page's track info dialog shows; pages hold one to cancel it.
 */
abstract class InfoLoadTask<P, R> extends AsyncTask<P, Void, R> {
}
