// Stand-in for Minecraft's BlockPos: a block position, packed into a long as the game packs it.
package net.minecraft.core;

/**
 * This stub has no equals or hashCode, so two positions with the same coordinates are different
 * map keys, unlike Minecraft's BlockPos, which compares by coordinates.
 */
public class BlockPos {
    protected int x, y, z;

    public BlockPos(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }

    public BlockPos above() { return relative(Direction.UP); }
    public BlockPos below() { return relative(Direction.DOWN); }

    public BlockPos relative(Direction d) {
        return new BlockPos(x + d.getStepX(), y + d.getStepY(), z + d.getStepZ());
    }

    public long asLong() {
        return ((long) x & 0x3FFFFFF) << 38 | ((long) z & 0x3FFFFFF) << 12 | (y & 0xFFF);
    }

    public static BlockPos of(long packed) {
        return new BlockPos(getX(packed), (int) (packed << 52 >> 52), getZ(packed));
    }

    public static int getX(long packed) { return (int) (packed >> 38); }
    public static int getZ(long packed) { return (int) (packed << 26 >> 38); }

    public MutableBlockPos mutable() { return new MutableBlockPos(x, y, z); }

    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() { super(0, 0, 0); }
        MutableBlockPos(int x, int y, int z) { super(x, y, z); }

        public MutableBlockPos set(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
            return this;
        }

        public MutableBlockPos move(Direction d) {
            return set(x + d.getStepX(), y + d.getStepY(), z + d.getStepZ());
        }

        public BlockPos immutable() { return new BlockPos(x, y, z); }
    }
}
