/*
 * Captures a box of world blocks, and optionally entities, into a BuildArchive, stores archives as
 * pretty-printed JSON under the loader's config directory, and places them back into a world.
 * capture walks the box and stores each non-air position as an offset from the box's minimum
 * corner. It reports progress up to 70, then 70 or 75 at the end. place and placeLayer add those
 * offsets to an anchor. Two JSON index maps sit beside the builds folder, one of remote entries
 * and one of repositories, and each repository version is a separate archive file named after the
 * repository code plus a _V suffix.
 */
package com.bramevik.minegit.storage;

import com.bramevik.minegit.MineGitMod;
import com.bramevik.minegit.command.UndoRecord;
import com.bramevik.minegit.model.BlockSnapshot;
import com.bramevik.minegit.model.BuildArchive;
import com.bramevik.minegit.model.BuildMetadata;
import com.bramevik.minegit.model.EntitySnapshot;
import com.bramevik.minegit.model.RepositoryEntry;
import com.bramevik.minegit.model.RepositoryVersion;
import com.bramevik.minegit.model.SelectionBox;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.IntConsumer;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1297;
import net.minecraft.class_2248;
import net.minecraft.class_2302;
import net.minecraft.class_2338;
import net.minecraft.class_2356;
import net.minecraft.class_238;
import net.minecraft.class_2473;
import net.minecraft.class_2526;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_2689;
import net.minecraft.class_2769;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_4864;
import net.minecraft.class_7923;

public final class BuildStorage {
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	private static final Type INDEX_TYPE = new TypeToken<Map<String, RemoteBuildEntry>>() {}.getType();
	private static final Type REPOSITORY_INDEX_TYPE = new TypeToken<Map<String, RepositoryEntry>>() {}.getType();
	private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("dd/MM/yyyy");

	private final Path baseDir;
	private final Path buildDir;
	private final Path indexPath;
	private final Path repositoryIndexPath;

	public BuildStorage() {
		// All paths derive from one minegit folder in the config directory, and archives live one
		// level down in builds.
		this.baseDir = FabricLoader.getInstance().getConfigDir().resolve("minegit");
		this.buildDir = baseDir.resolve("builds");
		this.indexPath = baseDir.resolve("remote-index.json");
		this.repositoryIndexPath = baseDir.resolve("repositories.json");
		// A failure here is only logged; save and importRemote create the folder again before
		// writing.
		try {
			Files.createDirectories(buildDir);
		} catch (IOException exception) {
			MineGitMod.LOGGER.error("Failed to create MineGit directories", exception);
		}
	}

	public BuildArchive capture(class_3222 player, class_3218 world, SelectionBox selection, String name, String description, String image, boolean includeEntities) {
		return capture(player, world, selection, name, description, image, includeEntities, percent -> {
		});
	}

	public BuildArchive capture(class_3222 player, class_3218 world, SelectionBox selection, String name, String description, String image, boolean includeEntities, IntConsumer progress) {
		class_2338 min = selection.min();
		class_2338 max = selection.max();
		List<BlockSnapshot> blocks = new ArrayList<>();
		// Counts every position, air included; for example, a box from (0,0,0) to (2,1,4) gives
		// 3*2*5 = 30.
		int total = (max.method_10263() - min.method_10263() + 1) * (max.method_10264() - min.method_10264() + 1) * (max.method_10260() - min.method_10260() + 1);
		int processed = 0;
		int lastPercent = -1;
		if (MineGitMod.config().slowAndLightSaveMode()) {
			// Layer by layer, visiting the area in 3x3 column chunks
			for (int y = min.method_10264(); y <= max.method_10264(); y++) {
				// Steps of 3 plus the dx/dz offsets cover each x and z once, and the check below
				// drops offsets past the edge; for example, width 5 from x=0 starts at 0 and 3 and
				// skips x=5.
				for (int x = min.method_10263(); x <= max.method_10263(); x += 3) {
					for (int z = min.method_10260(); z <= max.method_10260(); z += 3) {
						for (int dx = 0; dx < 3; dx++) {
							for (int dz = 0; dz < 3; dz++) {
								int currentX = x + dx;
								int currentZ = z + dz;
								if (currentX > max.method_10263() || currentZ > max.method_10260()) {
									continue;
								}
								processed = captureBlock(world, min, blocks, processed, total, progress, lastPercent, currentX, y, currentZ);
								lastPercent = lastReportedPercent(processed, total, lastPercent, progress);
							}
						}
					}
				}
			}
		} else {
			for (int x = min.method_10263(); x <= max.method_10263(); x++) {
				for (int y = min.method_10264(); y <= max.method_10264(); y++) {
					for (int z = min.method_10260(); z <= max.method_10260(); z++) {
						processed = captureBlock(world, min, blocks, processed, total, progress, lastPercent, x, y, z);
						lastPercent = lastReportedPercent(processed, total, lastPercent, progress);
					}
				}
			}
		}

		List<EntitySnapshot> entities = new ArrayList<>();
		if (includeEntities) {
			// The box extends to max+1 so entities anywhere inside the last row of blocks are
			// included.
			class_238 entityBox = new class_238(min.method_10263(), min.method_10264(), min.method_10260(), max.method_10263() + 1.0D, max.method_10264() + 1.0D, max.method_10260() + 1.0D);
			for (class_1297 entity : world.method_8335(null, entityBox)) {
				// Positions are stored relative to the min corner, like block offsets, and the
				// last field is always an empty string here.
				entities.add(new EntitySnapshot(
					entity.method_23317() - min.method_10263(),
					entity.method_23318() - min.method_10264(),
					entity.method_23321() - min.method_10260(),
					entity.method_36454(),
					entity.method_36455(),
					EntityTypeHelper.id(entity),
					""
				));
			}
		}

		// Block scanning tops out at 70, so this call marks the end of capture.
		progress.accept(includeEntities ? 75 : 70);

		// Each capture gets a fresh random code, with the player's name as creator and today's
		// date as creation date.
		return new BuildArchive(
			new BuildMetadata(generateCode(), name, description, image, player.method_5477().getString(), LocalDate.now().format(DATE_FORMAT), includeEntities),
			selection,
			blocks,
			entities
		);
	}

	/**
	 * The file name comes from the archive's code, so saving two archives with the same code
	 * leaves only the second.
	 */
	public void save(BuildArchive archive) throws IOException {
		Files.createDirectories(buildDir);
		try (Writer writer = Files.newBufferedWriter(archivePath(archive.metadata().code()))) {
			GSON.toJson(archive, writer);
		}
	}

	public Path archivePath(String code) {
		return resolveArchive(code);
	}

	public void delete(String code) throws IOException {
		Files.deleteIfExists(resolveArchive(code));
	}

	public BuildArchive load(String code) throws IOException {
		try (Reader reader = Files.newBufferedReader(resolveArchive(code))) {
			return GSON.fromJson(reader, BuildArchive.class);
		}
	}

	/**
	 * A code that resolveArchive rejects counts as absent instead of throwing.
	 */
	public boolean exists(String code) {
		try {
			return Files.exists(resolveArchive(code));
		} catch (IllegalArgumentException exception) {
			return false;
		}
	}

	/**
	 * Writes the text as given without parsing it, so malformed JSON only fails later in load.
	 */
	public void importRemote(String code, String json) throws IOException {
		Files.createDirectories(buildDir);
		Files.writeString(resolveArchive(code), json);
	}

	/**
	 * Rejects any code whose file would not sit directly in the builds folder, such as ../x or
	 * a/b; the check uses the absolute normalized path, while the returned path keeps the builds
	 * folder's own form.
	 */
	private Path resolveArchive(String code) {
		Path base = buildDir.toAbsolutePath().normalize();
		Path candidate = base.resolve(code + ".json").normalize();
		if (!base.equals(candidate.getParent())) {
			throw new IllegalArgumentException("Invalid build code: " + code);
		}
		return buildDir.resolve(code + ".json");
	}

	/**
	 * Returns an empty mutable map when the file is missing, unreadable, or parses to null, so
	 * callers can add entries and write it back.
	 */
	public Map<String, RemoteBuildEntry> readRemoteIndex() {
		if (Files.notExists(indexPath)) {
			return new HashMap<>();
		}
		try (Reader reader = Files.newBufferedReader(indexPath)) {
			Map<String, RemoteBuildEntry> index = GSON.fromJson(reader, INDEX_TYPE);
			return index == null ? new HashMap<>() : index;
		} catch (IOException exception) {
			MineGitMod.LOGGER.error("Failed to read MineGit remote index", exception);
			return new HashMap<>();
		}
	}

	/**
	 * IO errors are logged, not thrown, so callers cannot tell whether the write succeeded.
	 */
	public void writeRemoteIndex(Map<String, RemoteBuildEntry> index) {
		try {
			Files.createDirectories(baseDir);
			try (Writer writer = Files.newBufferedWriter(indexPath)) {
				GSON.toJson(index, writer);
			}
		} catch (IOException exception) {
			MineGitMod.LOGGER.error("Failed to write MineGit remote index", exception);
		}
	}

	/**
	 * Uses the same fallbacks as readRemoteIndex, for the repository file.
	 */
	public Map<String, RepositoryEntry> readRepositoryIndex() {
		if (Files.notExists(repositoryIndexPath)) {
			return new HashMap<>();
		}
		try (Reader reader = Files.newBufferedReader(repositoryIndexPath)) {
			Map<String, RepositoryEntry> index = GSON.fromJson(reader, REPOSITORY_INDEX_TYPE);
			return index == null ? new HashMap<>() : index;
		} catch (IOException exception) {
			MineGitMod.LOGGER.error("Failed to read MineGit repository index", exception);
			return new HashMap<>();
		}
	}

	public void writeRepositoryIndex(Map<String, RepositoryEntry> index) {
		try {
			Files.createDirectories(baseDir);
			try (Writer writer = Files.newBufferedWriter(repositoryIndexPath)) {
				GSON.toJson(index, writer);
			}
		} catch (IOException exception) {
			MineGitMod.LOGGER.error("Failed to write MineGit repository index", exception);
		}
	}

	/**
	 * The index is keyed by the archive's code: if that code is already present nothing changes,
	 * otherwise a one-version entry labelled V0.1 and pointing at the code itself is written.
	 */
	public void recordInitialRepository(BuildArchive archive) throws IOException {
		Map<String, RepositoryEntry> index = readRepositoryIndex();
		if (index.containsKey(archive.metadata().code())) {
			return;
		}

		RepositoryVersion version = new RepositoryVersion("Version V0.1", archive.metadata().code(), archive.metadata().createdAt(), archive.metadata().name());
		index.put(archive.metadata().code(), new RepositoryEntry(archive.metadata().code(), archive.metadata().name(), archive.metadata().creator(), new ArrayList<>(List.of(version))));
		writeRepositoryIndex(index);
	}

	/**
	 * Trace for repo ABC with versions [V0.1 -> ABC]: the stored ABC archive is copied to ABC_V1,
	 * the new archive is saved as ABC_V2 and again as ABC, and versions become [ABC_V1, ABC_V2].
	 * The next call skips the move and writes ABC_V3.
	 */
	public BuildArchive saveRepositoryVersion(String repoId, BuildArchive archive) throws IOException {
		Map<String, RepositoryEntry> index = readRepositoryIndex();
		RepositoryEntry existing = index.get(repoId);
		if (existing == null) {
			throw new IOException("Repository " + repoId + " was not found.");
		}

		List<RepositoryVersion> versions = new ArrayList<>(existing.versions());
		// A first version recorded under repoId itself would be overwritten below by the latest
		// one, so its build moves to repoId_V1 first.
		if (!versions.isEmpty() && versions.get(0).code().equals(repoId)) {
			RepositoryVersion first = versions.get(0);
			if (exists(repoId)) {
				save(load(repoId).withCode(repoId + "_V1"));
			}
			versions.set(0, new RepositoryVersion(first.label(), repoId + "_V1", first.createdAt(), first.name()));
		}
		// Numbering uses the list size after the move, so each new version is one past the current
		// count.
		String label = "Version V0." + (versions.size() + 1);
		String versionCode = repoId + "_V" + (versions.size() + 1);
		BuildArchive versionArchive = archive.withCode(versionCode);
		save(versionArchive);

		// The repository code itself always holds a copy of the newest version.
		BuildArchive latestArchive = archive.withCode(repoId);
		save(latestArchive);

		versions.add(new RepositoryVersion(label, versionCode, archive.metadata().createdAt(), archive.metadata().name()));
		index.put(repoId, new RepositoryEntry(repoId, existing.projectName(), existing.creator(), versions));
		writeRepositoryIndex(index);
		return latestArchive;
	}

	/**
	 * Matches the creator case-insensitively and sorts by project name in descending
	 * case-insensitive order, since right is compared to left.
	 */
	public List<RepositoryEntry> repositoriesFor(String creator) {
		return readRepositoryIndex().values().stream()
			.filter(entry -> entry.creator().equalsIgnoreCase(creator))
			.sorted((left, right) -> right.projectName().compareToIgnoreCase(left.projectName()))
			.toList();
	}

	/**
	 * Blocks are placed first, then entities, all offset from the anchor.
	 */
	public void place(class_3218 world, BuildArchive archive, class_2338 anchor) {
		for (BlockSnapshot snapshot : archive.blocks()) {
			placeBlock(world, anchor, snapshot);
		}
		placeEntities(world, archive, anchor);
	}

	/**
	 * y is a relative layer index as stored in the snapshot, not a world height, and no entities
	 * are placed here.
	 */
	public void placeLayer(class_3218 world, BuildArchive archive, class_2338 anchor, int y) {
		for (BlockSnapshot snapshot : archive.blocks()) {
			if (snapshot.y() != y) {
				continue;
			}
			placeBlock(world, anchor, snapshot);
		}
	}

	/**
	 * Records an undo change only for blocks actually set, pairing the state read before placing
	 * with the state read after.
	 */
	public List<UndoRecord.BlockChange> placeLayer(class_3218 world, BuildArchive archive, class_2338 anchor, int y, boolean replaceSolidBlocks) {
		List<UndoRecord.BlockChange> changed = new ArrayList<>();
		for (BlockSnapshot snapshot : archive.blocks()) {
			if (snapshot.y() != y) {
				continue;
			}
			class_2338 target = anchor.method_10069(snapshot.x(), snapshot.y(), snapshot.z());
			class_2680 previous = world.method_8320(target);
			if (placeBlock(world, anchor, snapshot, replaceSolidBlocks)) {
				changed.add(new UndoRecord.BlockChange(target, previous, world.method_8320(target)));
			}
		}
		return changed;
	}

	public void placeEntities(class_3218 world, BuildArchive archive, class_2338 anchor) {
		for (EntitySnapshot snapshot : archive.entities()) {
			EntityTypeHelper.spawn(world, anchor, snapshot);
		}
	}

	public void placeBlock(class_3218 world, class_2338 anchor, BlockSnapshot snapshot) {
		placeBlock(world, anchor, snapshot, true);
	}

	/**
	 * With replaceSolidBlocks false, an existing block is overwritten only if canReplace accepts
	 * it; the result says whether a block was set.
	 */
	public boolean placeBlock(class_3218 world, class_2338 anchor, BlockSnapshot snapshot, boolean replaceSolidBlocks) {
		class_2338 target = anchor.method_10069(snapshot.x(), snapshot.y(), snapshot.z());
		class_2680 existing = world.method_8320(target);
		if (!replaceSolidBlocks && !canReplace(existing)) {
			return false;
		}
		class_2680 state = resolveBlockState(snapshot);
		world.method_8652(target, state, 3);
		return true;
	}

	public void restoreBlock(class_3218 world, class_2338 pos, class_2680 state) {
		world.method_8652(pos, state, 3);
	}

	/**
	 * Starts from the block's default state and applies each stored property by name, skipping
	 * names the block does not have.
	 */
	private static class_2680 resolveBlockState(BlockSnapshot snapshot) {
		class_2248 block = class_7923.field_41175.method_63535(class_2960.method_60654(snapshot.blockId()));
		class_2680 state = block.method_9564();
		class_2689<class_2248, class_2680> stateManager = block.method_9595();
		for (Map.Entry<String, String> entry : snapshot.properties().entrySet()) {
			class_2769<?> property = stateManager.method_11663(entry.getKey());
			if (property == null) {
				continue;
			}
			state = setProperty(state, property, entry.getValue());
		}
		return state;
	}

	/**
	 * A value the property cannot parse leaves the state unchanged; raw types let the parsed value
	 * pair with a wildcard property.
	 */
	private static class_2680 setProperty(class_2680 state, class_2769 property, String value) {
		Object parsed = property.method_11900(value).orElse(null);
		if (parsed instanceof Comparable comparable) {
			return applyProperty(state, property, comparable);
		}
		return state;
	}

	private static class_2680 applyProperty(class_2680 state, class_2769 property, Comparable value) {
		return (class_2680) state.method_11657(property, value);
	}

	private static String propertyValue(class_2769 property, Comparable value) {
		return property.method_11901(value);
	}

	/**
	 * Air, states for which method_45474 holds, and blocks of the five listed classes may be
	 * overwritten when solid replacement is off.
	 */
	private static boolean canReplace(class_2680 state) {
		if (state.method_26215() || state.method_45474()) {
			return true;
		}

		class_2248 block = state.method_26204();
		return block instanceof class_2526
			|| block instanceof class_2356
			|| block instanceof class_2302
			|| block instanceof class_2473
			|| block instanceof class_4864;
	}

	/**
	 * Takes six uppercase hex characters from a random UUID; this method does not compare them
	 * against existing archives.
	 */
	private static String generateCode() {
		return UUID.randomUUID().toString().substring(0, 6).toUpperCase();
	}

	/**
	 * Returns the incremented count even for air, which is skipped, so progress advances over
	 * every position. Only non-air blocks are stored, each with relative coordinates, property
	 * strings and block entity data, which is an empty string when there is none.
	 */
	private static int captureBlock(class_3218 world, class_2338 min, List<BlockSnapshot> blocks, int processed, int total, IntConsumer progress, int lastPercent, int x, int y, int z) {
		processed++;
		class_2338 current = new class_2338(x, y, z);
		class_2680 state = world.method_8320(current);
		if (state.method_26215()) {
			return processed;
		}
		Map<String, String> properties = new HashMap<>();
		state.method_11656().forEach((property, value) -> properties.put(property.method_11899(), propertyValue(property, value)));
		String blockEntityNbt = "";
		class_2586 blockEntity = world.method_8321(current);
		if (blockEntity != null) {
			blockEntityNbt = blockEntity.method_38244(world.method_30349()).toString();
		}
		blocks.add(new BlockSnapshot(
			x - min.method_10263(),
			y - min.method_10264(),
			z - min.method_10260(),
			class_7923.field_41175.method_10221(state.method_26204()).toString(),
			properties,
			blockEntityNbt
		));
		return processed;
	}

	/**
	 * Scales progress onto 0 to 70 and reports only on change; for example, 15 of 30 gives
	 * round(1050/30) = 35, and the returned value becomes the next lastPercent.
	 */
	private static int lastReportedPercent(int processed, int total, int lastPercent, IntConsumer progress) {
		int percent = total <= 0 ? 100 : Math.min(70, (int) Math.round((processed * 70.0D) / total));
		if (percent != lastPercent) {
			progress.accept(percent);
			return percent;
		}
		return lastPercent;
	}
}
