/**
 * The level's ball tally, kept with the saved game: total is the number of counted balls the
 * level starts with, count the number absorbed since.
 */
class Stats {

    public int count;
    public int total;
}
