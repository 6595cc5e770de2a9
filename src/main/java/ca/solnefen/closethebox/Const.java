/*
 * Compile-time constants shared by the game: SQL for the two local tables, addresses built on one
 * server base, Twitter settings, request codes, sound ids with three volume levels, and the box
 * and signature sizes.
 */
package ca.solnefen.closethebox;

/**
 * The game's constants: logging, database, server addresses, sounds and box sizes.
 */
public class Const {
	/**
	 * Follows the build type, so the Log calls guarded by it only run in debug builds.
	 */
	public static final boolean logging = BuildConfig.DEBUG;
	public static final String logTag = "CloseTheBox";

	// Database. Won games are stored as -1, lost games as 0.
	public static final String dbName = "closethebox.db";
	public static final String dbGameTable = "game";
	public static final String dbTmpTable = "tmp";
	/**
	 * The game table keeps each finished game; the tmp table holds games waiting for upload, with
	 * their signature bitmaps, and has no userrank column.
	 */
	public static final String dbCreateGameTable = "CREATE TABLE " + dbGameTable + " (id INTEGER PRIMARY KEY, iswon INTEGER, gamewhen INTEGER, glength INTEGER, userrank INTEGER, username TEXT)";
	public static final String dbCreateTmpTable = "CREATE TABLE " + dbTmpTable + " (id INTEGER PRIMARY KEY, username TEXT, bitmap BLOB, iswon INTEGER, gamewhen INTEGER, glength INTEGER)";
	/**
	 * Placeholders in column order: id, username, bitmap, iswon, gamewhen, glength.
	 */
	public static final String dbInsertIntoTmpTable = "INSERT INTO " + dbTmpTable + " (id, username, bitmap, iswon, gamewhen, glength) VALUES (?, ?, ?, ?, ?, ?)";
	public static final String dbSelectFromTmpTable = "SELECT id, username, bitmap, iswon, gamewhen, glength FROM " + dbTmpTable + " ORDER BY id";
	public static final String dbInsertIntoGameTable = "INSERT INTO " + dbGameTable + " (id, iswon, gamewhen, glength, userrank, username) VALUES (?, ?, ?, ?, ?, ?)";
	/**
	 * Queries are built by appending at most one filter and one order: dbSelectFromGameTable +
	 * dbSelectFromGameFilterWon + dbSelectFromGameOrderLength lists won games, shortest first.
	 */
	public static final String dbSelectFromGameTable = "SELECT id, iswon, gamewhen, glength, userrank, username FROM " + dbGameTable;
	public static final String dbSelectFromGameFilterLost = " WHERE iswon = 0";
	public static final String dbSelectFromGameFilterWon = " WHERE iswon = -1";
	public static final String dbSelectFromGameOrderTimeDesc = " ORDER BY gamewhen DESC";
	public static final String dbSelectFromGameOrderLength = " ORDER BY glength";
	/**
	 * Row limit for the stats screen.
	 */
	public static final int iMaxStatsRows = 100;

	// Server addresses, all under one base address that the system property closethebox.server can change.
	public static final String sHTTPServer = System.getProperty("closethebox.server", "http://closethebox.example/");
	public static final String sHTTPServerGame = sHTTPServer + "game";
	public static final String sHTTPServerSignature = sHTTPServer + "signature";
	public static final String sHTTPCountBoxClosed = sHTTPServer + "count";
	public static final String sWebViewBoxLast50 = sHTTPServer + "last50";
	public static final String sWebViewBoxFastest50 = sHTTPServer + "fastest50";
	public static final String sHTTPUserAgent = "CloseTheBox/1.0 (Android)";
	/**
	 * Used when a winner gives no name; ServerTest expects it in uploaded games and in signature
	 * file names.
	 */
	public static final String sDefaultUsername = "Anonymous";

	// Twitter: placeholders for the app's consumer key and secret; TwitterLogin watches the callback address.
	public static final String sTwitterConsumerKey = "TWITTER_CONSUMER_KEY";
	public static final String sTwitterConsumerSecret = "TWITTER_CONSUMER_SECRET";
	public static final String sTwitterCallbackURL = "http://closethebox.example/oauth";

	// Request codes of the screens the game starts for a result.
	public static final int iRequestSign = 1;
	/**
	 * The codes must differ, because onActivityResult tells the two screens apart by them.
	 */
	public static final int iRequestTwitter = 2;

	// Sounds
	public static final int iClose1 = R.raw.sound_close1;
	public static final int iClose2 = R.raw.sound_close2;
	public static final int iMenu = R.raw.sound_menu;
	public static final int iNewGame = R.raw.sound_newgame;
	public static final int iRoll1 = R.raw.sound_roll1;
	public static final int iRoll2 = R.raw.sound_roll2;
	public static final int iRoll3 = R.raw.sound_roll3;
	public static final int iRoll4 = R.raw.sound_roll4;
	public static final int iRoll5 = R.raw.sound_roll5;
	public static final int iUndo = R.raw.sound_undo;
	public static final int iError = R.raw.sound_undo2;
	public static final int iTada = R.raw.tada3;
	/**
	 * SoundPlayer's volumes for states 0, 1 and 2; GameScreenTest reads them back as the left
	 * volume.
	 */
	public static final float fNoVolume = 0f;
	public static final float fNormalVolume = 0.5f;
	public static final float fHighVolume = 1f;

	// Box sizes: BarsImageView's coordinates are for the 3:2 box at factor 1.0.
	public static final int origWidth = 960;
	/**
	 * L is half the base size and H one and a half times it, all 3:2; the M pair equals origWidth
	 * and origHeight.
	 */
	public static final int origHeight = 640;
	public static final int origWidthL = 480;
	public static final int origHeightL = 320;
	public static final int origWidthM = 960;
	public static final int origHeightM = 640;
	public static final int origWidthH = 1440;
	public static final int origHeightH = 960;

	// Signature bitmap size for SignTheBoxActivity.
	public static final int drawSignatureWidth = 400;
	public static final int drawSignatureHeight = 200;
}
