package catcat20.core.move;

import static org.junit.jupiter.api.Assertions.assertEquals;

import catcat20.core.bot.Bot;
import catcat20.core.move.formula.SurfKNNModel;
import catcat20.core.radar.Radar;
import catcat20.core.utils.LUtils;
import catcat20.core.utils.knn.GFData;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class SurfingTest {

	static Surfing surfing(SurfWave w) {
		Bot source = Radar.getBot("enemy");
		source.surfKNNModels.put("me", new ArrayList<>(List.of(new SurfKNNModel<GFData>())));
		source.surfMeleeKNNModels.put("me", new ArrayList<>(List.of(new SurfKNNModel<GFData>())));
		Surfing surfing = new Surfing(null);
		Surfing._waves = new ArrayList<>();
		Surfing._waves.add(w);
		return surfing;
	}

	@Test
	void neighboursAreKeptWhenTheBearingToUsCrossesDueSouth() {
		// fired from due north of "me" at (400, 400); we are now a pixel west of that line, where
		// the bearing from the source jumps from pi to -pi
		SurfWave w = SurfWaveTest.wave(5, 700);
		Surfing surfing = surfing(w);
		surfing._myPos.setLocation(399, 400);
		surfing.logHit(w, LUtils.project(w, Math.PI + 0.2, 300));
		assertEquals(1, w.allNearestNeighbors.size());
	}

	@Test
	void meleeHitsAreLearnedUpToTheEscapeAngleWidenedByTheBotWidth() {
		SurfWave w = SurfWaveTest.wave(5);
		w.isMeleeWave = true;
		Surfing surfing = surfing(w);
		SurfKNNModel<GFData> tree = Radar.getBot("enemy").surfMeleeKNNModels.get("me").get(0);
		// guess factor 0.9
		surfing.logHit(w, LUtils.project(w, 0.9 * w.maxEscapeAngle(), 300));
		assertEquals(1, tree.tree.size());
		// beyond the escape angle plus the bot's angular width, about 0.12
		surfing.logHit(w, LUtils.project(w, w.maxEscapeAngle() + 0.2, 300));
		assertEquals(1, tree.tree.size());
	}
}
