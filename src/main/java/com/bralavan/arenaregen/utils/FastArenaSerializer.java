/*
 * Reads and writes arena snapshots as gzip-compressed binary files. Each file holds a header, then
 * block entries whose coordinates are offsets from the first corner, then an entity section.
 * saveArena and loadArena move a whole Arena in one pass, while SnapshotWriter and ArenaFileReader
 * stream blocks so callers can write or read them in pieces. readMetadata parses only the header,
 * and convertToLatestFormat combines it with a SnapshotWriter to rewrite a version 1 or 2 file as
 * version 3 in place. Every writer here emits version 3 into a sibling .tmp file and moves it over
 * the target only after the stream is closed, so a write that throws leaves the old file
 * untouched.
 */
package com.bralavan.arenaregen.utils;

import com.bralavan.arenaregen.models.Arena;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipException;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.EntityType;

/**
 * Binary arena serializer using:
 * - GZIP compression
 * - Relative coordinates from pos1
 *
 * Binary Format:
 * [HEADER]
 *   - Version: byte (1, 2 or 3)
 *   - Arena Name: UTF
 *   - Pos1: World(UTF), X(int), Y(int), Z(int), Yaw(float), Pitch(float)
 *   - Pos2: World(UTF), X(int), Y(int), Z(int), Yaw(float), Pitch(float)
 *   - Auto Regen Time: int
 *   - Fast Regen: boolean (v2+)
 *   - Block Count: int
 *
 * [BLOCKS] (repeat for each block)
 *   - Relative X, Y, Z: int (v3) or short (v1, v2), relative to pos1
 *   - Block Data String: UTF (e.g., "minecraft:stone")
 *
 * [ENTITIES]
 *   - Entity Count: int
 *   - per entity: Type(UTF), Location, Serialized Data(UTF)
 */
public class FastArenaSerializer {

    /**
     * Version 1 stores relative coordinates as shorts and has no fast-regen flag; version 2 adds
     * that flag after the auto regen time. Every write path in this class emits version 3, so the
     * older constants matter only when reading.
     */
    private static final byte FORMAT_V1 = 1;
    private static final byte FORMAT_V2 = 2;
    private static final byte FORMAT_V3 = 3; // int relative coords

    /**
     * Holds the header fields alone, so callers can inspect a file or check its version without
     * parsing any blocks.
     */
    public static class ArenaMetadata {
        private final byte formatVersion;
        private final String name;
        private final Location pos1;
        private final Location pos2;
        private final int autoRegenTime;
        private final boolean fastRegen;
        private final int blockCount;

        public ArenaMetadata(byte formatVersion, String name, Location pos1, Location pos2,
                             int autoRegenTime, boolean fastRegen, int blockCount) {
            this.formatVersion = formatVersion;
            this.name = name;
            this.pos1 = pos1;
            this.pos2 = pos2;
            this.autoRegenTime = autoRegenTime;
            this.fastRegen = fastRegen;
            this.blockCount = blockCount;
        }

        public byte getFormatVersion() {
            return formatVersion;
        }

        public boolean isLatestFormat() {
            return formatVersion >= FORMAT_V3;
        }

        public String getName() {
            return name;
        }

        public Location getPos1() {
            return pos1;
        }

        public Location getPos2() {
            return pos2;
        }

        public int getAutoRegenTime() {
            return autoRegenTime;
        }

        public boolean isFastRegen() {
            return fastRegen;
        }

        public int getBlockCount() {
            return blockCount;
        }
    }

    /**
     * Holds one block entry as an absolute location plus the raw block data string; the string is
     * parsed only when createBlockData is called.
     */
    public static class SavedBlock {
        private final Location location;
        private final String blockData;

        public SavedBlock(Location location, String blockData) {
            this.location = location;
            this.blockData = blockData;
        }

        public Location getLocation() {
            return location;
        }

        public BlockData createBlockData() {
            return Bukkit.createBlockData(blockData);
        }

        /**
         * Keyed on the raw string, so repeated identical strings in a batch share one parsed
         * BlockData instead of each calling Bukkit.createBlockData.
         */
        public BlockData createBlockData(Map<String, BlockData> cache) {
            return cache.computeIfAbsent(blockData, Bukkit::createBlockData);
        }

        public String getBlockDataString() {
            return blockData;
        }
    }

    /**
     * Writes a version 3 snapshot in pieces. The header is written at construction, then each
     * block through a write method, then complete(). The header's block count is written up front,
     * so callers must write exactly that many blocks before complete() for readers to find the
     * entity section where they expect it.
     */
    public static class SnapshotWriter implements AutoCloseable {
        private final File targetFile;
        /**
         * Kept in the same directory as the target, so the final move stays within one directory.
         */
        private final File tempFile;
        private final DataOutputStream output;
        // What complete() writes after the blocks: an entity count of zero, unless
        // convertToLatestFormat hands on the source file's entity section.
        private byte[] entitySection = new byte[4];
        /**
         * Set only after the move succeeds; close() checks it to decide whether to throw the temp
         * file away.
         */
        private boolean completed;

        private SnapshotWriter(Arena arena, File targetFile, int blockCount) throws IOException {
            File parentDir = targetFile.getParentFile();
            if (parentDir != null && !parentDir.exists() && !parentDir.mkdirs()) {
                throw new IOException("Failed to create directory: " + parentDir.getAbsolutePath());
            }

            this.targetFile = targetFile;
            // With a null parent this resolves against the current directory, like the target name
            // itself.
            this.tempFile = new File(parentDir, targetFile.getName() + ".tmp");

            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(tempFile), 262144);
            // The anonymous subclass's initializer reaches the protected Deflater to trade
            // compression ratio for speed.
            GZIPOutputStream gzos = new GZIPOutputStream(bos) {
                {
                    def.setLevel(Deflater.BEST_SPEED);
                }
            };
            this.output = new DataOutputStream(gzos);

            // Same header layout that readMetadata and ArenaFileReader parse, always tagged as
            // version 3.
            output.writeByte(FORMAT_V3);
            output.writeUTF(arena.getName());

            writeLocation(output, arena.getPos1());
            writeLocation(output, arena.getPos2());

            output.writeInt(arena.getAutoRegenTime());
            output.writeBoolean(arena.isFastRegen());
            output.writeInt(blockCount);
        }

        public void writeBlock(Location location, BlockData blockData, Location base) throws IOException {
            writeBlockDataString(location, blockData.getAsString(), base);
        }

        /**
         * Offsets come from block coordinates, so with base at (100, 64, -20) a block at (103, 70,
         * -25) is stored as (3, 6, -5).
         */
        public void writeBlockDataString(Location location, String blockDataString, Location base) throws IOException {
            writeRelativeBlockDataString(
                location.getBlockX() - base.getBlockX(),
                location.getBlockY() - base.getBlockY(),
                location.getBlockZ() - base.getBlockZ(),
                blockDataString
            );
        }

        /**
         * The conversion calls this directly to copy stored offsets without rebuilding absolute
         * locations.
         */
        public void writeRelativeBlockDataString(int relX, int relY, int relZ, String blockDataString) throws IOException {
            output.writeInt(relX);
            output.writeInt(relY);
            output.writeInt(relZ);
            output.writeUTF(blockDataString);
        }

        /**
         * This writes the entity section that a conversion hands on, else an entity count of
         * zero, so captured snapshots carry no entities. Closing the stream before the move writes
         * the gzip trailer, which the file needs to be valid.
         */
        public void complete() throws IOException {
            output.write(entitySection); // Entity count, then the entities
            output.flush();
            output.close();

            try {
                // If the atomic replace throws any IOException, the catch retries with a plain
                // replacing move.
                Files.move(
                    tempFile.toPath(),
                    targetFile.toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE
                );
            } catch (IOException atomicFailure) {
                Files.move(
                    tempFile.toPath(),
                    targetFile.toPath(),
                    StandardCopyOption.REPLACE_EXISTING
                );
            }
            completed = true;
        }

        @Override
        public void close() throws IOException {
            // When complete() never succeeded, the stream is closed and the temp file deleted, so
            // a partial snapshot never reaches the target file.
            if (!completed) {
                output.close();
                Files.deleteIfExists(tempFile.toPath());
            }
        }
    }

    /**
     * Streams block entries from a snapshot of any supported version in batches. The constructor
     * consumes the header and leaves the stream at the first block; entities are never read.
     */
    public static class ArenaFileReader implements AutoCloseable {
        private final DataInputStream input;
        private final byte version;
        /**
         * The first corner from the header, with its world resolved through readLocation's
         * fallbacks; every offset is added to it.
         */
        private final Location base;
        private final int blockCount;
        /**
         * Counts entries consumed so far; it bounds each batch and drives hasMoreBlocks.
         */
        private int readBlocks;

        private ArenaFileReader(File arenaFile, String defaultWorldName) throws IOException {
            BufferedInputStream bis = new BufferedInputStream(new FileInputStream(arenaFile), 262144);
            // The file is closed again when the header can't be read, as no caller gets the reader
            // to close.
            try {
                GZIPInputStream gzis = new GZIPInputStream(bis);
                this.input = new DataInputStream(gzis);

                this.version = input.readByte();
                if (version != FORMAT_V1 && version != FORMAT_V2 && version != FORMAT_V3) {
                    throw new IOException("Unsupported format version: " + version);
                }

                input.readUTF(); // Name
                this.base = readLocation(input, defaultWorldName);
                // The second corner and the fields below are read only to move the stream past
                // them.
                readLocation(input, defaultWorldName);
                input.readInt(); // Auto regen time

                // Version 1 has no flag byte, so reading one there would shift every later field.
                if (version >= FORMAT_V2) {
                    input.readBoolean(); // Fast regen
                }

                this.blockCount = input.readInt();
                // Rejects negative counts and any count above one hundred million before any block
                // is read.
                if (blockCount < 0 || blockCount > 100_000_000) {
                    throw new IOException("Invalid block count: " + blockCount + ". File may be corrupted.");
                }
            } catch (IOException e) {
                bis.close();
                throw e;
            }
        }

        public int getBlockCount() {
            return blockCount;
        }

        public boolean hasMoreBlocks() {
            return readBlocks < blockCount;
        }

        public List<SavedBlock> readBatch(int batchSize) throws IOException {
            // The batch is cut down to what remains, so with 10 blocks, 8 already read and a batch
            // size of 5, only 2 entries are read.
            int toRead = Math.min(batchSize, blockCount - readBlocks);
            List<SavedBlock> blocks = new ArrayList<>(Math.max(0, toRead));
            for (int i = 0; i < toRead; i++) {
                int relX;
                int relY;
                int relZ;

                if (version >= FORMAT_V3) {
                    relX = input.readInt();
                    relY = input.readInt();
                    relZ = input.readInt();
                } else {
                    // readShort sign-extends, so a stored offset of -5 stays -5 once widened to
                    // int.
                    relX = input.readShort();
                    relY = input.readShort();
                    relZ = input.readShort();
                }

                int x = base.getBlockX() + relX;
                int y = base.getBlockY() + relY;
                int z = base.getBlockZ() + relZ;

                // The data string follows the three coordinates in each entry, so it must be read
                // after them.
                blocks.add(new SavedBlock(new Location(base.getWorld(), x, y, z), input.readUTF()));
                readBlocks++;
            }
            return blocks;
        }

        @Override
        public void close() throws IOException {
            input.close();
        }
    }

    public static SnapshotWriter createSnapshotWriter(Arena arena, File targetFile, int blockCount) throws IOException {
        return new SnapshotWriter(arena, targetFile, blockCount);
    }

    /**
     * The caller owns the returned reader and must close it to release the file.
     */
    public static ArenaFileReader openBlockReader(File arenaFile, String defaultWorldName) throws IOException {
        return new ArenaFileReader(arenaFile, defaultWorldName);
    }

    public static ArenaMetadata readMetadata(File arenaFile, String defaultWorldName) throws IOException {
        // A missing or zero-length file is reported before any gzip parsing.
        if (!arenaFile.exists() || arenaFile.length() == 0) {
            throw new IOException("Arena file is empty or does not exist: " + arenaFile.getName());
        }

        try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(arenaFile), 262144);
             GZIPInputStream gzis = new GZIPInputStream(bis);
             DataInputStream dis = new DataInputStream(gzis)) {

            byte version = dis.readByte();
            if (version != FORMAT_V1 && version != FORMAT_V2 && version != FORMAT_V3) {
                throw new IOException("Unsupported format version: " + version);
            }

            String name = dis.readUTF();
            Location pos1 = readLocation(dis, defaultWorldName);
            Location pos2 = readLocation(dis, defaultWorldName);
            int autoRegenTime = dis.readInt();
            // Short-circuit evaluation keeps version 1 files from consuming a byte that is not
            // there.
            boolean fastRegen = version >= FORMAT_V2 && dis.readBoolean();
            int blockCount = dis.readInt();

            if (blockCount < 0 || blockCount > 100_000_000) {
                throw new IOException("Invalid block count: " + blockCount + ". File may be corrupted.");
            }

            return new ArenaMetadata(version, name, pos1, pos2, autoRegenTime, fastRegen, blockCount);
        } catch (EOFException e) {
            throw new IOException("Arena file header is incomplete/corrupted: " + arenaFile.getName(), e);
        } catch (ZipException e) {
            throw new IOException("Arena file is not a valid ArenaRegen gzip snapshot: " + arenaFile.getName(), e);
        }
    }

    /**
     * Returns version 3 headers unchanged. Older files are streamed entry by entry into a
     * SnapshotWriter aimed at the same file and then replaced.
     */
    public static ArenaMetadata convertToLatestFormat(File arenaFile, String defaultWorldName, int blocksPerBatch) throws IOException {
        ArenaMetadata metadata = readMetadata(arenaFile, defaultWorldName);
        if (metadata.isLatestFormat()) {
            return metadata;
        }

        // Only the header fields are copied into this Arena; the writer needs nothing more to emit
        // the new header.
        Arena arena = new Arena(metadata.getName(), metadata.getPos1(), metadata.getPos2());
        arena.setAutoRegenTime(metadata.getAutoRegenTime());
        arena.setFastRegen(metadata.isFastRegen());

        // The writer fills the sibling temp file while the original is still open for reading
        // below.
        SnapshotWriter writer = createSnapshotWriter(arena, arenaFile, metadata.getBlockCount());
        try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(arenaFile), 262144);
             GZIPInputStream gzis = new GZIPInputStream(bis);
             DataInputStream dis = new DataInputStream(gzis)) {

            byte version = dis.readByte();
            if (version != FORMAT_V1 && version != FORMAT_V2 && version != FORMAT_V3) {
                throw new IOException("Unsupported format version: " + version);
            }

            dis.readUTF();
            readLocation(dis, defaultWorldName);
            readLocation(dis, defaultWorldName);
            dis.readInt();
            if (version >= FORMAT_V2) {
                dis.readBoolean();
            }
            int blockCount = dis.readInt();
            // Guards against the file changing between the metadata read and this second pass.
            if (blockCount != metadata.getBlockCount()) {
                throw new IOException("Arena header block count changed while importing: " + arenaFile.getName());
            }

            int read = 0;
            // A non-positive blocksPerBatch is raised to 1 so the batch loop always advances.
            int batchSize = Math.max(1, blocksPerBatch);
            while (read < blockCount) {
                // Batches split the work at fixed sizes, so 2500 blocks with a batch size of 1000
                // run as 1000, 1000, then 500 entries.
                int batchEnd = Math.min(read + batchSize, blockCount);
                while (read < batchEnd) {
                    int relX;
                    int relY;
                    int relZ;

                    if (version >= FORMAT_V3) {
                        relX = dis.readInt();
                        relY = dis.readInt();
                        relZ = dis.readInt();
                    } else {
                        // Short offsets are sign-extended and written back as ints, keeping each
                        // block at the same position relative to the first corner.
                        relX = dis.readShort();
                        relY = dis.readShort();
                        relZ = dis.readShort();
                    }

                    String blockDataString = dis.readUTF();
                    writer.writeRelativeBlockDataString(relX, relY, relZ, blockDataString);
                    read++;
                }
            }
            // The entity section has the same layout in every version, so it is kept byte for
            // byte.
            writer.entitySection = dis.readAllBytes();
        } catch (IOException e) {
            // Closing the unfinished writer deletes the temp file, so a failed conversion leaves
            // the original file as it was.
            writer.close();
            throw e;
        }

        // The source file is closed before the snapshot replaces it
        try (SnapshotWriter completingWriter = writer) {
            completingWriter.complete();
        }

        // Reading the header back from the replaced file confirms it now parses as version 3.
        return readMetadata(arenaFile, defaultWorldName);
    }

    /**
     * Writes a whole Arena as version 3 to a temp file, then moves it over the target. Blocks are
     * stored as offsets from the first corner, and entities with absolute locations.
     */
    public static void saveArena(Arena arena, File arenaFile) throws IOException {
        File parentDir = arenaFile.getParentFile();
        if (parentDir != null && !parentDir.exists() && !parentDir.mkdirs()) {
            throw new IOException("Failed to create directory: " + parentDir.getAbsolutePath());
        }

        File temp = new File(parentDir, arenaFile.getName() + ".tmp");

        try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(temp), 262144);
             GZIPOutputStream gzos = new GZIPOutputStream(bos) {
                 {
                     def.setLevel(Deflater.BEST_SPEED);
                 }
             };
             DataOutputStream dos = new DataOutputStream(gzos)) {

            dos.writeByte(FORMAT_V3);

            dos.writeUTF(arena.getName());

            writeLocation(dos, arena.getPos1());
            writeLocation(dos, arena.getPos2());

            dos.writeInt(arena.getAutoRegenTime());
            dos.writeBoolean(arena.isFastRegen());

            // The map size is written as the block count before the entries, matching what readers
            // expect.
            Map<Location, BlockData> blocks = arena.getOriginalBlocks();
            dos.writeInt(blocks.size());

            int baseX = arena.getPos1().getBlockX();
            int baseY = arena.getPos1().getBlockY();
            int baseZ = arena.getPos1().getBlockZ();

            for (Map.Entry<Location, BlockData> entry : blocks.entrySet()) {
                Location loc = entry.getKey();
                // Offsets are ints, so blocks further than a short's range from the first corner
                // are stored without loss.
                dos.writeInt(loc.getBlockX() - baseX);
                dos.writeInt(loc.getBlockY() - baseY);
                dos.writeInt(loc.getBlockZ() - baseZ);
                dos.writeUTF(entry.getValue().getAsString());
            }

            // Entity locations go through writeLocation as absolute positions rather than offsets.
            List<Arena.EntityData> entities = arena.getOriginalEntities();
            dos.writeInt(entities.size());

            for (Arena.EntityData entity : entities) {
                // name() gives the exact constant name that EntityType.valueOf needs when loading.
                dos.writeUTF(entity.type.name());
                writeLocation(dos, entity.location);
                dos.writeUTF(entity.serializedData);
            }

            dos.flush();
        }

        // The move sits after the try block, so the gzip stream has been closed and its trailer
        // written before the file is published.
        try {
            Files.move(temp.toPath(), arenaFile.toPath(),
                      StandardCopyOption.REPLACE_EXISTING,
                      StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            Files.move(temp.toPath(), arenaFile.toPath(),
                      StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Parses a whole file of any supported version into an Arena, creating every block's BlockData
     * up front and reading the entity section that ArenaFileReader skips.
     */
    public static Arena loadArena(File arenaFile, String defaultWorldName) throws IOException {
        if (!arenaFile.exists() || arenaFile.length() == 0) {
            throw new IOException("Arena file is empty or does not exist: " + arenaFile.getName());
        }

        try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(arenaFile), 262144);
             GZIPInputStream gzis = new GZIPInputStream(bis);
             DataInputStream dis = new DataInputStream(gzis)) {

            byte version = dis.readByte();
            if (version != FORMAT_V1 && version != FORMAT_V2 && version != FORMAT_V3) {
                throw new IOException("Unsupported format version: " + version);
            }

            String name = dis.readUTF();
            Location pos1 = readLocation(dis, defaultWorldName);
            Location pos2 = readLocation(dis, defaultWorldName);

            int autoRegenTime = dis.readInt();
            boolean fastRegen = version >= FORMAT_V2 && dis.readBoolean();

            int blockCount = dis.readInt();
            if (blockCount < 0 || blockCount > 100_000_000) {
                throw new IOException("Invalid block count: " + blockCount + ". File may be corrupted.");
            }
            // The count was bounded above, which also limits the map's initial capacity.
            Map<Location, BlockData> originalBlocks = new HashMap<>(blockCount);

            int baseX = pos1.getBlockX();
            int baseY = pos1.getBlockY();
            int baseZ = pos1.getBlockZ();

            for (int i = 0; i < blockCount; i++) {
                int x;
                int y;
                int z;

                // Offsets are added to the first corner's block coordinates; older files hold
                // shorts, which sign-extend.
                if (version >= FORMAT_V3) {
                    x = baseX + dis.readInt();
                    y = baseY + dis.readInt();
                    z = baseZ + dis.readInt();
                } else {
                    x = baseX + dis.readShort();
                    y = baseY + dis.readShort();
                    z = baseZ + dis.readShort();
                }

                String blockDataString = dis.readUTF();

                Location loc = new Location(pos1.getWorld(), x, y, z);
                // Each entry is parsed on its own here, unlike the cached path in SavedBlock.
                BlockData blockData = Bukkit.createBlockData(blockDataString);

                originalBlocks.put(loc, blockData);
            }

            int entityCount = dis.readInt();
            // Rejects negative counts and any count above ten million before the list is sized.
            if (entityCount < 0 || entityCount > 10_000_000) {
                throw new IOException("Invalid entity count: " + entityCount + ". File may be corrupted.");
            }
            List<Arena.EntityData> originalEntities = new ArrayList<>(entityCount);

            for (int i = 0; i < entityCount; i++) {
                // Each entity entry is a type name, a full absolute location, then its serialized
                // data string, in that order.
                EntityType type = EntityType.valueOf(dis.readUTF());
                Location loc = readLocation(dis, defaultWorldName);
                String data = dis.readUTF();

                originalEntities.add(new Arena.EntityData(type, loc, data));
            }

            // Both corners keep the yaw and pitch stored for them.
            return new Arena(name, pos1, pos2, originalBlocks, originalEntities, autoRegenTime, fastRegen);

        } catch (EOFException e) {
            throw new IOException("Arena file is incomplete/corrupted (EOF reached early): " +
                                arenaFile.getName() + ". Please re-create the arena or restore from backup.", e);
        } catch (ZipException e) {
            throw new IOException("Arena file is corrupted (invalid GZIP data): " +
                                arenaFile.getName() + ". Please re-create the arena or restore from backup.", e);
        }
    }

    private static void writeLocation(DataOutputStream dos, Location loc) throws IOException {
        // A location with no world is stored under the name "world".
        String worldName = loc.getWorld() != null ? loc.getWorld().getName() : "world";

        dos.writeUTF(worldName);
        // Only block coordinates are kept, floored, so 10.7 becomes 10 and -0.5 becomes -1; yaw
        // and pitch keep their float values.
        dos.writeInt(loc.getBlockX());
        dos.writeInt(loc.getBlockY());
        dos.writeInt(loc.getBlockZ());
        dos.writeFloat(loc.getYaw());
        dos.writeFloat(loc.getPitch());
    }

    private static Location readLocation(DataInputStream dis, String defaultWorldName) throws IOException {
        String savedWorldName = dis.readUTF();
        int x = dis.readInt();
        int y = dis.readInt();
        int z = dis.readInt();
        float yaw = dis.readFloat();
        float pitch = dis.readFloat();

        // The world is looked up by the saved name first, then by defaultWorldName, then the first
        // loaded world is taken. If none of these yields a world, the Location is built with a
        // null world.
        World world = Bukkit.getWorld(savedWorldName);

        if (world == null) {
            world = Bukkit.getWorld(defaultWorldName);
        }
        if (world == null && !Bukkit.getWorlds().isEmpty()) {
            world = Bukkit.getWorlds().get(0);
        }

        return new Location(world, x, y, z, yaw, pitch);
    }
}
