package com.pelvonia.asteria.flowlibrary2.component;

import static com.pelvonia.asteria.flowlibrary2.component.Components.assertCode;
import static org.junit.Assert.assertEquals;

import com.pelvonia.asteria.flowengine2.flow.Project;
import com.pelvonia.asteria.flowlibrary2.component.schedule.RegularScheduleComponent;
import com.pelvonia.asteria.flowlibrary2.component.system.TimerComponent;
import com.pelvonia.asteria.testutil.FlowRunner;
import com.pelvonia.asteria.util.Encrypt;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Schedule components (part 013) in flows run by the engine. An engine started as ConsoleApp starts
 * it has no scheduler client (only the server engine reaches the scheduler service) and no
 * accepter for timed requests, so what runs here is each component's own check before it would
 * post its request. Posting, listing, deleting and firing run against the scheduler service in
 * {@link com.pelvonia.asteria.jobscheduler.SchedulerIT}.
 */
public class ScheduleComponentsIT {
	private static int count;

	@BeforeClass
	public static void start() throws Exception {
		FlowRunner.start();
		FlowRunner.register("RegularSchedule", RegularScheduleComponent.class);
		FlowRunner.register("TimerRequest", TimerComponent.class);
	}

	private static Exception failure(String... props) throws Exception {
		StringBuilder c = new StringBuilder("<Component parts=\"RegularSchedule\"><Property name=\"Flow\">Target</Property>");
		for (int i = 0; i + 1 < props.length; i += 2) {
			c.append("<Property name=\"" + props[i] + "\">" + props[i + 1] + "</Property>");
		}
		String target = FlowRunner.chain("Target", FlowRunner.output("Text"));
		Project p = FlowRunner.compile("Schedule" + (++count), FlowRunner.chain("Main", FlowRunner.output("Text"), c + "</Component>") + target);
		return FlowRunner.failure(p, "Main", "", null);
	}

	@Test
	public void regularScheduleChecksItsDays() throws Exception {
		// weekly with no weekday
		assertCode("10", failure("Type", "Weekly", "Hour", "9"));
		// monthly with no day of the month in 1..31
		assertCode("11", failure("Type", "Monthly", "Days", "0, 32"));
	}

	@Test
	public void timerRequestChecksItsExecuteUser() throws Exception {
		// the user the timed flow would run as must log in with the password given
		String timer = "<Component parts=\"TimerRequest\"><Property name=\"Time\">60</Property><Property name=\"Flow\">Target</Property>"
				+ "<Property name=\"ExecuteUser\">no_such_user</Property><Property name=\"Password\">" + Encrypt.encryptText("wrong", "TimerRequest")
				+ "</Property></Component>";
		Project p = FlowRunner.compile("Schedule" + (++count), FlowRunner.chain("Main", FlowRunner.output("Text"), timer)
				+ FlowRunner.chain("Target", FlowRunner.output("Text")));
		assertEquals("User not found: no_such_user", FlowRunner.failure(p, "Main", "tick", null).getMessage());
	}
}
