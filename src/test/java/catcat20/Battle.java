package catcat20;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import robocode.BattleResults;
import robocode.control.BattleSpecification;
import robocode.control.BattlefieldSpecification;
import robocode.control.RobocodeEngine;
import robocode.control.events.BattleAdaptor;
import robocode.control.events.BattleCompletedEvent;
import robocode.control.events.TurnEndedEvent;
import robocode.control.snapshot.IRobotSnapshot;

/**
 * Runs a real battle in Robocode with Matcha from target/classes in a fresh Robocode home, and
 * keeps Matcha's console, its snapshots each turn and the results.
 */
class Battle extends BattleAdaptor {
	final StringBuilder console = new StringBuilder();
	final List<IRobotSnapshot> matchaTurns = new ArrayList<>();
	BattleResults[] results;

	static Battle run(int rounds, String... opponents) throws IOException {
		Path home = Files.createTempDirectory("robocode-home");
		Path robots = Files.createDirectories(home.resolve("robots"));
		Path classes = Paths.get("target/classes");
		try (Stream<Path> files = Files.walk(classes)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Path to = robots.resolve(classes.relativize(p).toString());
				if (Files.isDirectory(p)) Files.createDirectories(to);
				else Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
			}
		}
		Path samples = Paths.get(sample.Walls.class.getProtectionDomain().getCodeSource().getLocation().getPath());
		Files.copy(samples, robots.resolve(samples.getFileName()));
		// a constant above what this machine measures, so that a busy machine skips no turns
		Files.createDirectories(home.resolve("config"));
		Files.writeString(home.resolve("config/robocode.properties"), "robocode.cpu.constant=30000000\n");

		Battle battle = new Battle();
		RobocodeEngine engine = new RobocodeEngine(home.toFile());
		try {
			engine.addBattleListener(battle);
			String names = "catcat20.Matcha*," + String.join(",", opponents);
			BattleSpecification spec = new BattleSpecification(rounds, new BattlefieldSpecification(800, 600), engine.getLocalRepository(names));
			engine.runBattle(spec, true);
		} finally {
			engine.close();
			try (Stream<Path> files = Files.walk(home)) {
				files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		}
		return battle;
	}

	@Override
	public void onTurnEnded(TurnEndedEvent e) {
		for (IRobotSnapshot robot : e.getTurnSnapshot().getRobots()) {
			if (robot.getName().startsWith("catcat20.Matcha")) {
				console.append(robot.getOutputStreamSnapshot());
				matchaTurns.add(robot);
			}
		}
	}

	@Override
	public void onBattleCompleted(BattleCompletedEvent e) {
		results = e.getIndexedResults();
	}

	BattleResults result(String namePrefix) {
		for (BattleResults r : results) {
			if (r.getTeamLeaderName().startsWith(namePrefix)) return r;
		}
		throw new AssertionError("no results for " + namePrefix);
	}
}
