/*
 * /text: every string the game shows, by index. Format (ThiefMIDlet.readText): s32 pool size,
 * s32 string count, then each string as readUTF. "%N" is a value the code puts in; "%K<d>"
 * shows the key that keyMap slot d is mapped to (0 up, 1 down, 2 left, 3 right, 4 confirm,
 * 5 action, 6/7 climb up, 8/9 climb down).
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class Texts {
    static final String[] T = new String[175];

    // Level names (level select, and the briefing title of each level slot) and level texts.
    static final int LEVEL_NAME = 143;     // 143..150: levels 0, 2, .., 14
    static final int BRIEFING = 151;       // the level's second briefing line
    static final int RESULT = 153;         // the line over the results
    static final int GOAL_EXIT = 154;      // objective: reach the exit
    static final int GOAL_LOOT = 155;      // objective: take some loot
    static final int GOAL_HIDDEN = 156;    // objective shown greyed
    static final int MENU_HEADER = 163;    // the level menu's header line (state[9] high half)
    static final int MENU_ENTRY = 164;     // the level menu's entry (state[9] low half)
    static final int SIGN = 165;           // the readable sign
    static final int TALK = 166;           // 166..168: the scripted dialogue lines

    static {
        T[0] = "Loading";
        T[1] = "ThiefMIDlet";
        // Menu labels (/a0)
        T[2] = "Play";
        T[3] = "Options";
        T[4] = "Help";
        T[5] = "About";
        T[6] = "Exit";
        T[7] = "Reset progress";
        T[8] = "A MIDP 2.0 game";
        T[9] = "Next";
        T[10] = "Continue";
        T[11] = "New game";
        T[12] = "Level select";
        T[13] = "No level is unlocked yet.";
        T[14] = "Yes";
        T[15] = "No";
        T[16] = "Start a new game? The saved game is lost.";
        T[17] = "Wipe all progress, options and cheats?";
        T[18] = "Leave this level?";
        T[19] = "Exit the game?";
        T[20] = "Back";
        T[21] = "Resume";
        T[22] = "Map";
        T[23] = "Sound: %N";
        T[24] = "Objectives";
        T[25] = "Level hints: %N";
        T[26] = "Restart level";
        T[27] = "Main menu";
        T[28] = "Game complete.";
        T[29] = "All levels are done.";
        // Help pages: headings of pages 29, 10, 11, 12, 30, 31, 33
        T[30] = "Help: moving";
        T[31] = "Help: items";
        T[32] = "Help: tools";
        T[33] = "Help: guards";
        T[34] = "Help: keys";
        T[35] = "Help: locks";
        T[36] = "Help: pause";
        T[37] = "-";
        T[38] = "-";
        T[39] = "-";
        T[40] = "-";
        // Option values: bit clear, bit set
        T[41] = "on";
        T[42] = "off";
        // Help bodies
        T[43] = "%K2 and %K3 walk, twice quickly to run. %K6 %K7 climb up and %K8 %K9 climb down stairs. %K5 rests in the shadow.";
        T[44] = "%K0 and %K1 pick an item, %K4 uses it. Sneaking, healing and looking ahead are items too.";
        T[45] = "Item 1 puts a light out, item 2 makes a noise, item 3 knocks a guard out, item 5 distracts, item 6 stuns.";
        T[46] = "Guards see you in light. They chase and strike. Civilians run and raise the alarm.";
        T[47] = "%K0: up in the menus; in play, the next item";
        T[48] = "%K1: down in the menus; in play, the previous item";
        T[49] = "%K2: left; in play, walk left, twice to run";
        T[50] = "%K3: right; in play, walk right, twice to run";
        T[51] = "%K4: confirm; in play, use the item";
        T[52] = "%K5: rest and hide; again to stand up";
        T[53] = "*: pause the game";
        T[54] = "At a lock, enter its code with the directions.";
        T[55] = "* pauses the game. The pause menu shows the map and the objectives.";
        T[56] = "-";
        T[57] = "-";
        T[58] = "-";
        T[59] = "-";
        T[60] = "-";
        // About lines
        T[61] = "Name: %N";
        T[62] = "Vendor: %N";
        T[63] = "Version: %N";
        T[64] = "-";
        T[65] = "-";
        // In play
        T[66] = "Nothing happens.";
        T[67] = "It needs the %N key.";
        // Loot item names (pickup kind low byte 0..5); item 0 of a family is its key
        T[68] = "key";
        T[69] = "ring";
        T[70] = "cup";
        T[71] = "coin";
        T[72] = "chain";
        T[73] = "statue";
        // Loot family names (pickup kind high byte 2..7)
        T[74] = "gold";
        T[75] = "silver";
        T[76] = "bronze";
        T[77] = "jade";
        T[78] = "glass";
        T[79] = "iron";
        // Item names, family 0 (item 0..7)
        T[80] = "sneaking";
        T[81] = "light dart";
        T[82] = "noise dart";
        T[83] = "sleep dart";
        T[84] = "bandage";
        T[85] = "pebble";
        T[86] = "flash powder";
        T[87] = "look ahead";
        // Item names, families 8, 9 and 10
        T[88] = "letter A";
        T[89] = "letter B";
        T[90] = "letter C";
        T[91] = "map piece A";
        T[92] = "map piece B";
        T[93] = "map piece C";
        T[94] = "tool part A";
        T[95] = "tool part B";
        T[96] = "tool part C";
        T[97] = "-";
        T[98] = "-";
        T[99] = "-";
        T[100] = "-";
        // Message prefixes: loot, item, bought item
        T[101] = "Found";
        T[102] = "Got";
        T[103] = "Bought";
        // Shop entries (menuIndex 0..5)
        T[104] = "Light darts";
        T[105] = "Noise darts";
        T[106] = "Sleep darts";
        T[107] = "Bandage";
        T[108] = "Pebbles";
        T[109] = "Flash powder";
        // Level screens
        T[110] = "Level %N";
        T[111] = "%K4: continue";
        // Statistics: time, percentage, then puzzleState[2..9]
        T[112] = "Time:";
        T[113] = "Loot found:";
        T[114] = "Locks opened:";
        T[115] = "Lights out:";
        T[116] = "Lives lost:";
        T[117] = "Pockets picked:";
        T[118] = "Guards struck:";
        T[119] = "Guards stunned:";
        T[120] = "Darts that hit:";
        T[121] = "Guards distracted:";
        T[122] = "-";
        T[123] = "-";
        T[124] = "-";
        T[125] = "-";
        // Shop screen
        T[126] = "Owned:";
        T[127] = "Money:";
        T[128] = "Price:";
        T[129] = "c";
        // Shop descriptions (menuIndex 0..5)
        T[130] = "Puts a light out.";
        T[131] = "Makes a noise that draws guards.";
        T[132] = "Knocks a guard out.";
        T[133] = "Heals you fully.";
        T[134] = "Thrown, it distracts guards.";
        T[135] = "Thrown, it stuns guards.";
        T[136] = "Buy what you need with your money.";
        T[137] = "You took no loot.";
        T[138] = "Your loot is worth %N.";
        T[139] = "Sold out.";
        T[140] = "Not enough money.";
        T[141] = "Leave the shop";
        T[142] = "Go on to the next level.";
        T[143] = "Level one";
        T[144] = "Level two";
        T[145] = "Level three";
        T[146] = "Level four";
        T[147] = "Level five";
        T[148] = "Level six";
        T[149] = "Level seven";
        T[150] = "Level eight";
        T[151] = "Reach the exit on the right.";
        T[152] = "-";
        T[153] = "Level done.";
        T[154] = "Reach the exit.";
        T[155] = "Take some loot.";
        T[156] = "A hidden goal.";
        T[157] = "Level %N";
        // Game over headings by level range
        T[158] = "Caught in levels 1 and 2.";
        T[159] = "Caught in levels 3 and 4.";
        T[160] = "Caught in levels 5 and 6.";
        T[161] = "Caught in levels 7 and 8.";
        T[162] = "Part %N";
        T[163] = "Level menu";
        T[164] = "Briefing";
        T[165] = "A sign: the exit is to the right.";
        T[166] = "Guard: who goes there?";
        T[167] = "You: nobody.";
        T[168] = "Guard: then move along.";
        T[169] = "-";
        T[170] = "-";
        T[171] = "-";
        T[172] = "-";
        T[173] = "-";
        T[174] = "-";
    }

    static byte[] make() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        int pool = 0;
        for (String s : T) pool += s.length();
        o.writeInt(pool);
        o.writeInt(T.length);
        for (String s : T) o.writeUTF(s);
        return b.toByteArray();
    }
}
