package testutil;

import app.brivetor.ExternalAboAccess;
import app.brivetor.Issue;

import com.obnomex.p4p.core.App;

import java.io.DataInput;
import java.io.DataOutput;
import java.util.Date;

/**
 * A subscription this test has paid for (the stand-ins answer unpaid; tests alone may pay): an
 * external abo whose check is valid and that grants every issue.
 */
public final class PaidAbo extends ExternalAboAccess {

    private PaidAbo() {
        super(99, true);
    }

    /** Adds it to the app's access policy and waits until its check has passed. */
    public static void grant() throws InterruptedException {
        App.getInstance().getAccessPolicy().addExternalAbo(new PaidAbo());
        TestApp.idleUntil(() -> App.getInstance().getAccessPolicy().hasExternalAboAccess(null), 10000);
    }

    @Override protected ValidityStatus checkValidity() { return ValidityStatus.VALID; }
    @Override protected boolean writeExtra(DataOutput out) { return true; }
    @Override protected boolean readExtra(DataInput in) { return true; }
    @Override protected Date getLoginDate() { return currentDate(); }
    @Override protected String getLoginToken() { return "paid"; }
    @Override public boolean hasDocAccess(Issue issue) { return true; }
    @Override public String[] getDocAccessProducts(Issue issue) { return new String[0]; }
}
