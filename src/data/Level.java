class Level {
    static byte[] tiles() { return new byte[2]; }
    static byte[] file(boolean second) { return new byte[0]; }
    static int[] levelData() { return new int[16]; }
}
