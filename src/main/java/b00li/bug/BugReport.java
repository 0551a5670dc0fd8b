package b00li.bug;

import android.content.Context;
import android.content.Intent;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.Thread.UncaughtExceptionHandler;

public class BugReport implements UncaughtExceptionHandler{

	private Context _ctx;
    private UncaughtExceptionHandler _oldHandler;
    
    private static BugReport _singleBugReport;
    
    private BugReport(Context ctx) {
        _ctx = ctx;
        _oldHandler = Thread.getDefaultUncaughtExceptionHandler();

        // avoid endless loop with System.exit(2)
        if (_oldHandler == this) {
            return;
        }

        // handler for uncaughtException
        Thread.setDefaultUncaughtExceptionHandler(this);
    }
    
    /**
     * Writes the trace to stderr, hands it to BugReportActivity, then passes the crash to the
     * previous default handler, or exits with status 2 if there was none.
     */
    public void uncaughtException(Thread t, Throwable e) {

        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        System.err.println(sw);

        Intent intent = new Intent(_ctx, BugReportActivity.class);
        // Every "b00li" in the shown trace is replaced by "tvsys".
        intent.putExtra("stack_trace", sw.toString().replaceAll("b00li", "tvsys"));
        // NEW_TASK is required because _ctx need not be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
			_ctx.startActivity(intent);
        } catch (Exception e2) {
            e2.printStackTrace();
        }

        if (_oldHandler != null) {
            // pass to default uncaughtException handler
            _oldHandler.uncaughtException(t, e);
        } else {
            // exit with 2
            System.exit(2);
        }
    }
    
    /**
     * log the uncaught exception and show it in BugReportActivity,
     * which can open the app again
     *
     *@param ctx IN - any context
    */
    public static void initBugReport(Context ctx) {
    	// Only the first call installs the handler; later contexts are ignored.
    	if (_singleBugReport != null) {
    		return;
    	}
    	_singleBugReport = new BugReport(ctx);
    }
}
