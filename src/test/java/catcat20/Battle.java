/*
 * Runs one battle in a new Robocode home with this object as the engine's listener. During run(),
 * onTurnEnded records each turn and its console output and calls eachTurn, and onBattleCompleted
 * stores results, which result() searches afterwards. eachTurn runs while the battle goes on, so a
 * test can read other live state at that same turn.
 */
package catcat20;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.sf.robocode.core.Container;
import org.picocontainer.ComponentAdapter;
import robocode.BattleResults;
import robocode.control.BattleSpecification;
import robocode.control.BattlefieldSpecification;
import robocode.control.RobocodeEngine;
import robocode.control.events.BattleAdaptor;
import robocode.control.events.BattleCompletedEvent;
import robocode.control.events.RoundStartedEvent;
import robocode.control.events.TurnEndedEvent;
import robocode.control.snapshot.IRobotSnapshot;
import robocode.control.snapshot.ITurnSnapshot;

/**
 * Runs a real battle in Robocode, Matcha from target/classes first, in a fresh Robocode home under
 * target/, and keeps Matcha's console, every turn and the results.
 */
class Battle extends BattleAdaptor {
	/**
	 * Matcha's output of each turn, in order over all rounds.
	 */
	final StringBuilder console = new StringBuilder();
	final List<ITurnSnapshot> turns = new ArrayList<>();
	/**
	 * Null until onBattleCompleted runs.
	 */
	BattleResults[] results;
	Path home;
	boolean paint = false;
	Consumer<ITurnSnapshot> eachTurn = turn -> { };

	Battle run(int rounds, String... opponents) throws IOException {
		// A fresh directory under target for each run, so runs share no robots, config or data.
		home = Files.createTempDirectory(Files.createDirectories(Paths.get("target")), "robocode-home");
		Path robots = Files.createDirectories(home.resolve("robots"));
		Path classes = Paths.get("target/classes");
		// Files.walk lists a directory before its contents, so each directory is created before
		// files are copied into it.
		try (Stream<Path> files = Files.walk(classes)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Path to = robots.resolve(classes.relativize(p).toString());
				if (Files.isDirectory(p)) Files.createDirectories(to);
				else Files.copy(p, to);
			}
		}
		// The code source holding sample.Walls, copied into robots so the engine can load the
		// sample opponents.
		Path samples = Paths.get(sample.Walls.class.getProtectionDomain().getCodeSource().getLocation().getPath());
		Files.copy(samples, robots.resolve(samples.getFileName()));
		// a constant above what this machine measures, so that a busy machine skips no turns
		Files.createDirectories(home.resolve("config"));
		Files.writeString(home.resolve("config/robocode.properties"), "robocode.cpu.constant=30000000\n");

		RobocodeEngine engine = new RobocodeEngine(home.toFile());
		try {
			engine.addBattleListener(this);
			// Matcha comes first in the list, which matcha() relies on when it reads robot index
			// 0.
			String names = "catcat20.Matcha*," + String.join(",", opponents);
			// True makes runBattle block until the battle ends, so all fields are filled when
			// run() returns.
			engine.runBattle(new BattleSpecification(rounds, new BattlefieldSpecification(800, 600), engine.getLocalRepository(names)), true);
		} finally {
			engine.close();
		}
		return this;
	}

	@Override
	public void onRoundStarted(RoundStartedEvent e) {
		// What the Paint button of Matcha's console in Robocode's window does. The engine's classes
		// come from its own class loader, so its battle manager is found by name.
		if (!paint) return;
		for (ComponentAdapter<?> adapter : Container.cache.getComponentAdapters()) {
			if (adapter.getComponentKey() instanceof Class<?> key && key.getName().equals("net.sf.robocode.battle.IBattleManager")) {
				try {
					key.getMethod("setPaintEnabled", int.class, boolean.class).invoke(Container.cache.getComponent(key), 0, true);
				} catch (ReflectiveOperationException ex) {
					throw new IllegalStateException(ex);
				}
			}
		}
	}

	@Override
	public void onTurnEnded(TurnEndedEvent e) {
		turns.add(e.getTurnSnapshot());
		console.append(matcha(e.getTurnSnapshot()).getOutputStreamSnapshot());
		eachTurn.accept(e.getTurnSnapshot());
	}

	@Override
	public void onBattleCompleted(BattleCompletedEvent e) {
		results = e.getIndexedResults();
	}

	static IRobotSnapshot matcha(ITurnSnapshot turn) {
		return turn.getRobots()[0];
	}

	/**
	 * A prefix match, so any suffix on the recorded name does not matter; no match fails the test.
	 */
	BattleResults result(String namePrefix) {
		for (BattleResults r : results) {
			if (r.getTeamLeaderName().startsWith(namePrefix)) return r;
		}
		throw new AssertionError("no results for " + namePrefix);
	}
}
