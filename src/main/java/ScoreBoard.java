/*
 * Picks and ranks groups of card values and draws a bounded history of hands. selectDice reads
 * each candidate Card's low or high field through sortedValues. It tests the sorted values against
 * digit patterns, where tens = value / 10 and unit = value % 10, and returns the first set a rule
 * accepts. scoreHand turns a sorted array into one integer whose millions band orders the pattern
 * found. Instances keep a fixed-capacity queue of hands that paintRows or paintColumns lays out
 * around the anchor from setPosition; each paint stores per-slot suit-gap offsets in rowOffsets,
 * which the next paint reuses to centre the same slot.
 */
import javax.microedition.lcdui.Graphics;

class ScoreBoard
{
  ScoreBoard()
  {
  }

  /**
   * Rule forms handled are null, "include:V:MAX", "exactly:V" or a comma list of "KEY:MIN:MAX"
   * parts. Card.probe is a shared instance mutated here for contains lookups, so each call
   * overwrites its low and high.
   */
  static int[] selectDice(String typeName, String rule, ObjectList candidates)
  {
    // Ceiling for the largest value in the rule-less check; only an include rule lowers it, e.g.
    // "include:7:40" makes 40 the limit.
    int minHigh = 16777215;
    Card probe = Card.probe;
    if (rule != null)
    {
      if (rule.startsWith("include"))
      {
        // Parses V between the first and second colon; both colons must exist or substring throws.
        int colon = rule.indexOf(':') + 1;
        int colon2 = rule.indexOf(':', colon);
        probe.low = Integer.parseInt(rule.substring(colon, colon2));
        probe.high = probe.low;
        if (!candidates.contains(probe))
        {
          return null;
        }
        // After the membership check the include rule falls through to the rule-less pattern test
        // with the new ceiling.
        minHigh = Integer.parseInt(rule.substring(colon2 + 1));
        rule = null;
      }
      else if (rule.startsWith("exactly"))
      {
        // Needs a single candidate, and returns the parsed value only when that card matches the
        // probe with low and high both set to it.
        if (candidates.size() != 1)
        {
          return null;
        }
        int exactVal = Integer.parseInt(rule.substring(rule.indexOf(':') + 1));
        probe.low = exactVal;
        probe.high = exactVal;
        if (candidates.contains(probe))
        {
          return new int[] { exactVal };
        }
        return null;
      }
    }
    // Tries low fields first, then high fields; a set passes when its largest value is below
    // minHigh and it fits any of the five patterns. Candidates must be non-empty, since the last
    // element is read with no guard.
    if (rule == null)
    {
      int[] vals = sortedValues(true, candidates);
      if ((vals[(vals.length - 1)] < minHigh) && ((allSameTens(vals, 0, vals.length)) || (isConsecutiveTens(vals)) || (isFourInSequence(vals)) || (isFourPairsRun(vals)) || (isThreePairsRun(vals))))
      {
        return vals;
      }
      vals = sortedValues(false, candidates);
      if ((vals[(vals.length - 1)] < minHigh) && ((allSameTens(vals, 0, vals.length)) || (isConsecutiveTens(vals)) || (isFourInSequence(vals)) || (isFourPairsRun(vals)) || (isThreePairsRun(vals))))
      {
        return vals;
      }
      return null;
    }
    // Parts are tried in order and the first accepted one returns; keys that match no branch, or
    // parts failing their checks, are skipped, and running out gives null.
    Tokenizer parts = new Tokenizer(rule, ',');
    int wantedCount = 0;
    if (typeName != null)
    {
      // Zero means no required size; otherwise BO, SANH, SANH2 and BO2 parts demand exactly this
      // many values.
      wantedCount = Card.parse(typeName.trim()).value();
    }
    // Lazily filled and shared across parts: highVals holds the cards' low fields (flag true) and
    // lowVals their high fields (flag false).
    int[] highVals = null;
    int[] lowVals = null;
    while (parts.hasNext())
    {
      String part = parts.next();
      int colon = part.indexOf(':');
      // colon++ moves past the first colon so MIN is read from after it; "SANH:20:59" gives key
      // SANH, minNum 20, maxNum 59.
      String typeKey = part.substring(0, colon++);
      int colon2 = part.indexOf(':', colon);
      int minNum = Integer.parseInt(part.substring(colon, colon2));
      int maxNum = Integer.parseInt(part.substring(colon2 + 1));
      if ("BO".equals(typeKey))
      {
        if (highVals == null)
        {
          highVals = sortedValues(true, candidates);
        }
        // Each branch bounds the largest sorted value by minNum and maxNum, both inclusive.
        int topHigh = highVals[(highVals.length - 1)];
        if (((wantedCount != 0) && (highVals.length != wantedCount)) || (topHigh < minNum) || (topHigh > maxNum) || (!allSameTens(highVals, 0, highVals.length)))
        {
          continue;
        }
        return highVals;
      }
      if ("SANH".equals(typeKey))
      {
        if (highVals == null)
        {
          highVals = sortedValues(true, candidates);
        }
        int topHigh = highVals[(highVals.length - 1)];
        // Without a required size a SANH run must span at least three values.
        if (((wantedCount == 0) && (highVals.length <= 2)) || ((wantedCount != 0) && (highVals.length != wantedCount)) || (topHigh < minNum) || (topHigh > maxNum) || (!isConsecutiveTens(highVals)))
        {
          continue;
        }
        return highVals;
      }
      if ("TU".equals(typeKey))
      {
        if (highVals == null)
        {
          highVals = sortedValues(true, candidates);
        }
        int topHigh = highVals[(highVals.length - 1)];
        if ((topHigh < minNum) || (topHigh > maxNum) || (!isFourInSequence(highVals)))
        {
          continue;
        }
        return highVals;
      }
      if ("SANH2".equals(typeKey))
      {
        if (lowVals == null)
        {
          lowVals = sortedValues(false, candidates);
        }
        int topHigh = lowVals[(lowVals.length - 1)];
        if (((wantedCount == 0) && (lowVals.length <= 2)) || ((wantedCount != 0) && (lowVals.length != wantedCount)) || (topHigh < minNum) || (topHigh > maxNum) || (!isConsecutiveTens(lowVals)))
        {
          continue;
        }
        return lowVals;
      }
      if ("3DT".equals(typeKey))
      {
        if (highVals == null)
        {
          highVals = sortedValues(true, candidates);
        }
        int topHigh = highVals[(highVals.length - 1)];
        if ((topHigh < minNum) || (topHigh > maxNum) || (!isThreePairsRun(highVals)))
        {
          continue;
        }
        return highVals;
      }
      if ("4DT".equals(typeKey))
      {
        if (highVals == null)
        {
          highVals = sortedValues(true, candidates);
        }
        int topHigh = highVals[(highVals.length - 1)];
        if ((topHigh < minNum) || (topHigh > maxNum) || (!isFourPairsRun(highVals)))
        {
          continue;
        }
        return highVals;
      }
      if ("BO2".equals(typeKey))
      {
        if (lowVals == null)
        {
          lowVals = sortedValues(false, candidates);
        }
        int topHigh = lowVals[(lowVals.length - 1)];
        if (((wantedCount != 0) && (lowVals.length != wantedCount)) || (topHigh < minNum) || (topHigh > maxNum) || (!allSameTens(lowVals, 0, lowVals.length)))
        {
          continue;
        }
        return lowVals;
      }
    }
    return null;
  }

  /**
   * Passes the flag through to the overload, where true selects the low field.
   */
  private static int[] sortedValues(boolean useHigh, ObjectList candidates)
  {
    return sortedValues(useHigh, candidates, 0, candidates.size());
  }

  /**
   * Copies the chosen field of the count cards starting at index from, then sorts ascending in
   * place with an insertion sort; e.g. fields 34, 12, 25 come back as 12, 25, 34. A count of zero
   * yields an empty array.
   */
  static int[] sortedValues(boolean useLow, ObjectList candidates, int from, int count)
  {
    int[] vals = new int[count];
    if (useLow)
    {
      int j = count;
      while (--j >= 0)
      {
        vals[j] = ((Card)candidates.get(j + from)).low;
      }
    }
    else
    {
      int j = count;
      while (--j >= 0)
      {
        vals[j] = ((Card)candidates.get(j + from)).high;
      }
    }
    // insertion sort, ascending
    int n = count;
    int[] a = vals;
    int aLen = n;
    int i = 1;
    for (; i < aLen; i++)
    {
      for (int j = i; (j > 0) && (a[(j - 1)] > a[j]); j--)
      {
        int temp = a[j];
        a[j] = a[(j - 1)];
        a[(j - 1)] = temp;
      }
    }
    return vals;
  }

  /**
   * Compares value / 10 over positions offset to offset + count - 1 against the first; e.g. 31,
   * 35, 38 all give 3. A count of one is always true.
   */
  private static boolean allSameTens(int[] digits, int offset, int count)
  {
    int first = digits[offset] / 10;
    int j = offset + count;
    while (--j > offset)
    {
      if (first != digits[j] / 10)
      {
        return false;
      }
    }
    return true;
  }

  /**
   * Walks from the end and requires each tens digit to be one less than the one after it: 12, 23,
   * 34 pass, while 12, 14 fails because equal tens break the step.
   */
  private static boolean isConsecutiveTens(int[] digits)
  {
    int i = digits.length - 1;
    int prev = digits[i] / 10;
    while (--i >= 0)
    {
      int curr = digits[i] / 10;
      if (prev != curr + 1)
      {
        return false;
      }
      prev = curr;
    }
    return true;
  }

  /**
   * True only for exactly four values sharing one tens digit.
   */
  private static boolean isFourInSequence(int[] digits)
  {
    if ((digits.length != 4) || (!allSameTens(digits, 0, 4)))
    {
      return false;
    }
    return true;
  }

  /**
   * Requires six values forming pairs at positions 0-1, 2-3 and 4-5, each pair sharing a tens
   * digit and the pairs rising by one: 10, 15, 21, 24, 30, 33 gives 1, 2, 3.
   */
  private static boolean isThreePairsRun(int[] digits)
  {
    if (digits.length != 6)
    {
      return false;
    }
    int v0 = digits[5] / 10;
    int v1 = digits[3] / 10;
    int v2 = digits[1] / 10;
    if ((v0 != digits[4] / 10) || (v1 != digits[2] / 10) || (v2 != digits[0] / 10) || (v2 + 1 != v1) || (v1 + 1 != v0))
    {
      return false;
    }
    return true;
  }

  /**
   * Same test as the six-value case extended to four pairs over eight values, e.g. tens 4, 4, 5,
   * 5, 6, 6, 7, 7.
   */
  private static boolean isFourPairsRun(int[] digits)
  {
    if (digits.length != 8)
    {
      return false;
    }
    int v0 = digits[7] / 10;
    int v1 = digits[5] / 10;
    int v2 = digits[3] / 10;
    int v3 = digits[1] / 10;
    if ((v0 != digits[6] / 10) || (v1 != digits[4] / 10) || (v2 != digits[2] / 10) || (v3 != digits[0] / 10) || (v3 + 1 != v2) || (v2 + 1 != v1) || (v1 + 1 != v0))
    {
      return false;
    }
    return true;
  }

  /**
   * True when every value has the same last digit, value % 10.
   */
  private static boolean allSameUnit(int[] digits)
  {
    int first = digits[0] % 10;
    int j = digits.length;
    while (--j > 0)
    {
      if (first != digits[j] % 10)
      {
        return false;
      }
    }
    return true;
  }

  /**
   * Group tests look at contiguous positions, so the array is expected sorted ascending as
   * sortedValues returns it; the non-five path indexes n - 3 and so needs at least three values.
   * The result is a band in millions plus a tie-break packed from tens digits or a raw value.
   */
  static int scoreHand(int[] digits)
  {
    int n = digits.length;
    int score = 0;
    if (n == 5)
    {
      // When all five share a unit, consecutive tens score 10,000,000 plus the top tens; otherwise
      // the score is 7,000,000 plus all five tens packed with digits[4] most significant, e.g.
      // tens 1, 3, 4, 6, 8 give 7,086,431.
      if (allSameUnit(digits))
      {
        if (isConsecutiveTens(digits))
        {
          return 10000000 + digits[4] / 10;
        }
        else
        {
          return 7000000 + digits[0] / 10 + digits[1] / 10 * 10 + digits[2] / 10 * 100 + digits[3] / 10 * 1000 + digits[4] / 10 * 10000;
        }
      }
      else if (isConsecutiveTens(digits))
      {
        return 6000000 + digits[4] / 10;
      }
      else if (allSameTens(digits, 0, 4))
      {
        return 9000000 + digits[3];
      }
      else if (allSameTens(digits, 1, 4))
      {
        return 9000000 + digits[4];
      }
      else if (allSameTens(digits, 0, 3))
      {
        return ((allSameTens(digits, 3, 2)) ? 8000000 : 5000000) + digits[2];
      }
      else if (allSameTens(digits, 2, 3))
      {
        return ((allSameTens(digits, 0, 2)) ? 8000000 : 5000000) + digits[4];
      }
      else if (allSameTens(digits, 1, 3))
      {
        return 5000000 + digits[3];
      }
      else
      {
        // Finds the first adjacent pair; a second pair after it scores 4,000,000 plus second-pair
        // tens times 100, first-pair tens times 10 and the leftover value's tens. The leftover
        // index is 4 for pairs at 0 and 2, 2 for pairs at 0 and 3, and 0 otherwise.
        int i = 0;
        while (i < 4)
        {
          if (allSameTens(digits, i, 2))
          {
            int j = i + 2;
            while (j < 4)
            {
              if (allSameTens(digits, j, 2))
              {
                return 4000000 + digits[(j + 1)] / 10 * 100 + digits[(i + 1)] / 10 * 10 + digits[((i == 0) ? ((j == 2) ? 4 : 2) : 0)] / 10;
              }
            j++;
            }
            // With only one pair, the other three tens are packed with the highest most
            // significant, e.g. 12, 14, 25, 37, 48 gives 3,000,000 + 1,000 + 432 = 3,001,432.
            int v2;
            if (i == 0)
            {
              v2 = digits[2] / 10 + digits[3] / 10 * 10 + digits[4] / 10 * 100;
            }
            else if (i == 1)
            {
              v2 = digits[0] / 10 + digits[3] / 10 * 10 + digits[4] / 10 * 100;
            }
            else if (i == 2)
            {
              v2 = digits[0] / 10 + digits[1] / 10 * 10 + digits[4] / 10 * 100;
            }
            else
            {
              v2 = digits[0] / 10 + digits[1] / 10 * 10 + digits[2] / 10 * 100;
            }
            return 3000000 + digits[(i + 1)] / 10 * 1000 + (v2);
          }
        i++;
        }
        // With no group at all, the two smallest tens form the low digits and the shared tail
        // below adds the top three, e.g. 12, 25, 37, 48, 59 gives 1 + 20 + 300 + 4,000 + 50,000 =
        // 54,321.
        score = digits[0] / 10 + digits[1] / 10 * 10;
      }
    }
    else if (allSameTens(digits, 0, digits.length))
    {
      // For other lengths, all same tens scores 5,000,000 plus digits[2]; a pair at the front or
      // back scores 3,000,000 with pair tens times 1,000 and the odd value's tens times 100.
      return 5000000 + digits[2];
    }
    else if (allSameTens(digits, 0, 2))
    {
      return 3000000 + digits[1] / 10 * 1000 + digits[2] / 10 * 100;
    }
    else if (allSameTens(digits, 1, 2))
    {
      return 3000000 + digits[2] / 10 * 1000 + digits[0] / 10 * 100;
    }
    else if (isConsecutiveTens(digits))
    {
      // Consecutive tens and shared units only set a base band here, then fall to the tail that
      // adds the top three tens.
      score = 1000000;
    }
    else if (allSameUnit(digits))
    {
      score = 2000000;
    }
    // Packs the three largest tens as ten-thousands, thousands and hundreds, e.g. a consecutive
    // 15, 23, 37 gives 1,000,000 + 30,000 + 2,000 + 100 = 1,032,100.
    score = score + digits[(n - 1)] / 10 * 10000 + digits[(n - 2)] / 10 * 1000 + digits[(n - 3)] / 10 * 100;
    return score;
  }

  /**
   * Queue capacity bounds the stored hands; rowOffsets gets one slot per queue position.
   */
  public ScoreBoard(int capacity)
  {
    this.items = new ObjectQueue(capacity);
    this.rowOffsets = new int[capacity];
  }

  public void setPosition(int x, int y)
  {
    this.baseX = x;
    this.baseY = y;
  }

  /**
   * When full, the oldest hand is dropped first so the queue keeps the newest capacity hands.
   */
  public void addRow(ObjectList hand)
  {
    int used = this.items.size();
    if (used >= this.items.capacity())
    {
      this.items.dequeue();
    }
    this.items.enqueue(hand);
  }

  /**
   * Lays hands out as horizontal rows stacked cy apart, each centred on baseX.
   */
  public void paintRows(Graphics g)
  {
    int rows = this.items.size();
    int cx = Card.cardStepX;

    int leftX;
    int rightX;
    int y;
    int j;
    int offset;
    int groupId;
    int cy = Card.cardStepY;
    // Vertical extent of all rows, passed to Layout.constrain with rowSpacing to shift the first
    // row.
    int totalHeight = cy * (rows - 1) + Card.cardHeight;
    y = baseY + Layout.constrain(rowSpacing, 0, totalHeight);
    j = 0;
    for (; j < rows; j++)
    {
      ObjectList hand = (ObjectList)this.items.peekAt(j);
      Card firstCard = (Card)hand.first();
      if (firstCard == null)
      {
        // Empty hands are skipped without advancing y, so they take no row.
        continue;
      }
      offset = 0;
      // Row width includes the gap stored for this slot by the previous paint, since this pass's
      // gaps are only known after drawing.
      totalHeight = cx * (hand.size() - 1) + Card.cardWidth + this.rowOffsets[j];
      leftX = baseX - (totalHeight >> 1);
      rightX = leftX;
      groupId = firstCard.suit;
      int i = 0;
      int n = hand.size();
      while (i < n)
      {
        Card card = (Card)hand.get(i);
        // A change of suit between neighbours inserts one extra step, recorded in offset for the
        // next paint's centring.
        if (groupId != card.suit)
        {
          groupId = card.suit;
          rightX += cx;
          offset += cx;
        }
        card.moveTo(rightX, y);
        card.paint(g);
        rightX += cx;
        i++;
      }
      this.rowOffsets[j] = offset;
      y += cy;
    }
  }

  /**
   * Column counterpart of paintRows: hands run down columns cx apart, each centred on baseY, with
   * half-step gaps between suits.
   */
  public void paintColumns(Graphics g)
  {
    int cols = this.items.size();
    int cy = Card.cardStepY;
    int cx = Card.cardStepX;
    // Uses columnX from the previous paint before it is reset; after the loop it equals cardWidth
    // plus cx per drawn column beyond the first.
    int leftX = baseX + Layout.clamp(rowSpacing, 0, this.columnX);
    int yOffset = cy >> 1;
    this.columnX = (Card.cardWidth - cx);
    int j = 0;
    for (; j < cols; j++)
    {
      ObjectList hand = (ObjectList)this.items.peekAt(j);
      Card firstCard = (Card)hand.first();
      if (firstCard == null)
      {
      }
      else
      {
        int offset = 0;
        int bottomY = cy * (hand.size() - 1) + Card.cardHeight;
        // Centres the column vertically using its height plus the gaps stored by the last paint of
        // this slot.
        int topY = baseY - ((bottomY + this.rowOffsets[j]) >> 1);
        int curY = topY;
        int groupId = firstCard.suit;
        int k = 0;
        for (int n = hand.size(); k < n; k++)
        {
          Card card = (Card)hand.get(k);
          if (groupId != card.suit)
          {
            groupId = card.suit;
            curY += yOffset;
            offset += yOffset;
          }
          card.moveTo(leftX, curY);
          card.paint(g);
          curY += cy;
        }
        this.rowOffsets[j] = offset;
        leftX += cx;
        this.columnX += cx;
      }
    }
  }

  public ObjectQueue items;
  int baseX;
  int baseY;
  public int rowSpacing;
  int columnX;
  int[] rowOffsets;
}
