package standin;

import java.util.TimeZone;

import org.junit.rules.ExternalResource;

// Runs the stand-in server in-process on a free port for a test class, with busquery.standin pointing at it;
// given a time zone, the class runs in it (as the app does on a phone there).
public class StandIn extends ExternalResource {
	private final String zoneId;
	private TimeZone zone;

	public StandIn() {
		this(null);
	}

	public StandIn(String zoneId) {
		this.zoneId = zoneId;
	}

	@Override
	protected void before() throws Exception {
		zone = TimeZone.getDefault();
		if (zoneId != null) TimeZone.setDefault(TimeZone.getTimeZone(zoneId));
		System.setProperty("busquery.standin", StandInServer.start(0, "stubs"));
	}

	@Override
	protected void after() {
		StandInServer.stop();
		System.clearProperty("busquery.standin");
		TimeZone.setDefault(zone);
	}
}
