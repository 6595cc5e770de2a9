package ca.solnefen.closethebox;

/**
 * One stored game, as StatsTheBoxActivity reads it and StatsAdapter shows it.
 */
public class GameStats {
	/**
	 * Fields follow the game table's columns.
	 */
	long id;
	boolean iswon;
	long when;
	long glength;
	String userrank;
	String username;
}
