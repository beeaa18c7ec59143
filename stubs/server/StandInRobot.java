/*
 * Stand-in game server, part 2 (a plain stand-in): what a robot seat does on its turn, also done
 * for a person whose turn timer ran out. It knows no rules: it bets the stake, declares done with
 * the hand as dealt, draws when it may (Phỏm, Xì dách with fewer than three cards), discards its
 * highest card in Phỏm, leads its lowest card, answers a single card with the lowest higher one
 * (card ids grow with the rank) and passes otherwise.
 */
import java.util.ArrayList;
import java.util.List;

final class StandInRobot {
    static void act(StandInTable t, StandInTable.Seat p) {
        if (t.phase == StandInTable.ARRANGE) {
            t.arrange(p, null, true);
        } else if (t.phase == StandInTable.BET) {
            t.bet(p, String.valueOf(t.stake));
        } else if ((t.game == 1 || t.game == 5 && p.hand.size() < 3) && !p.drawn && !t.deck.isEmpty()) {
            t.draw(p);
        } else if (t.game == 1) {
            t.play(p, card(p.hand.get(p.hand.size() - 1)));
        } else if (t.lastPlay == null) {
            t.play(p, card(p.hand.get(0)));
        } else {
            if (t.lastPlay.size() == 1) {
                for (int c : p.hand) {
                    if (c > t.lastPlay.get(0)) {
                        t.play(p, card(c));
                        return;
                    }
                }
            }
            t.pass(p);
        }
    }

    private static List<Integer> card(int id) {
        List<Integer> l = new ArrayList<Integer>();
        l.add(id);
        return l;
    }
}
