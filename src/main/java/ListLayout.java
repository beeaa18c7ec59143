/*
 * Static helpers classify a set of CardSprite items. Their id or typeId values are sorted, value /
 * 10 serves as the rank, and computeSizes returns the sorted array when the set fits the shape a
 * spec names, or null otherwise. Instances keep a bounded queue of rows, each an ObjectList of
 * CardSprite. They paint the rows as stacked columns or side-by-side rows around an origin,
 * placing each card before painting it. rowWidths carries the extra spacing measured during one
 * paint into the centring of the next.
 */
import javax.microedition.lcdui.Graphics;

class ListLayout {
    public ObjectQueue items;
    int[] rowWidths;    // layout hàng
    int originX; // gốc layout
    int originY;
    public int scrollOffset;   // vị trí cuộn
    int scrollOffsetX;

    ListLayout() {
    }

    // kiểm tra tổ hợp bài theo spec
    static int[] computeSizes(String columnSpec, String spec, ObjectList items) {
        // A cap large enough to accept any value until an include spec lowers it.
        int limit = 0xffffff;
        // The shared template's id and typeId are overwritten to build the probe for
        // items.contains, so calls change CardSprite.template.
        CardSprite template = CardSprite.template;

        if (spec != null) {
            if (spec.startsWith("include")) {
                // 58 is ':', and the spec reads "include:ID:LIMIT". ID must be present in items;
                // LIMIT then becomes the cap and spec is cleared, so the plain shape checks below
                // run.
                int colon = spec.indexOf(58);
                colon++;

                int colon2 = spec.indexOf(58, colon);
                template.id = template.typeId = Integer.parseInt(spec.substring(colon, colon2));

                // kiểm tra xem item có chứa mẫu này không
                if (!items.contains(template)) {
                    return null;
                }
                limit = Integer.parseInt(spec.substring(colon2 + 1));
                spec = null;
            } else if (spec.startsWith("exactly")) {        // xác định exact
                // "exactly:V" matches only a single item. It returns {V} when items contains it
                // and null otherwise, without reaching the shape checks.
                if (items.size() == 1) {
                    int value = Integer.parseInt(spec.substring(spec.indexOf(58) + 1));
                    template.typeId = value;
                    template.id = value;
                    if (items.contains(template)) {
                        return new int[]{value};
                    }
                }
                return null;
            }
        }

        if (spec == null) {

            int[] sorted;
            // With no spec the ids are tried first, then the typeIds. A set matches when its
            // largest value is below limit and it is one rank, a straight run, four of a rank, or
            // three or four consecutive pairs. Items must be non-empty, since the largest value is
            // read from the last slot.
            if ((sorted = sortedSizes(true, items))[sorted.length - 1] < limit
                    && (allSameTens(sorted, 0, sorted.length) || isConsecutive(sorted)
                    || isPairRun(sorted) || isQuadRun(sorted) || isTripleRun(sorted))) {
                return sorted;
            }
            int[] sortedAlt;
            if ((sortedAlt = sortedSizes(false, items))[sortedAlt.length - 1] < limit
                    && (allSameTens(sortedAlt, 0, sortedAlt.length) || isConsecutive(sortedAlt)
                    || isPairRun(sortedAlt) || isQuadRun(sortedAlt) || isTripleRun(sortedAlt))) {
                return sortedAlt;
            }

            return null;
        }

        Tokenizer tokens = new Tokenizer(spec, ',');
        int count = 0;
        if (columnSpec != null) {
            // count is the number of integers columnSpec lists. When it is nonzero, BO, SANH,
            // SANH2 and BO2 also require exactly that many cards.
            count = CardSprite.parseIntList(columnSpec.trim()).size();
        }

        int[] sorted = null;
        int[] sortedAlt = null;

        // Each token is "CODE:MIN:MAX", tried in order, and the first passing code wins. The
        // largest sorted value must lie within MIN..MAX inclusive. Each sorted array is built at
        // most once and reused, and unknown codes are skipped.
        while (tokens.hasMoreTokens()) {
            String token;
            int colon = (token = tokens.nextToken()).indexOf(58);
            String code = token.substring(0, colon);
            colon++;
            int colon2 = token.indexOf(58, colon);
            int min = Integer.parseInt(token.substring(colon, colon2));
            int max = Integer.parseInt(token.substring(colon2 + 1));

            if ("BO".equals(code)) {   // bộ
                if (sorted == null) {
                    sorted = sortedSizes(true, items);  // sắp xếp
                }

                int last = sorted[sorted.length - 1];
                if ((count != 0 && sorted.length != count) || last < min || last > max || !allSameTens(sorted, 0, sorted.length)) {
                } else {
                    return sorted;
                }
            } else if ("SANH".equals(code)) {      // sảnh
                if (sorted == null) {
                    sorted = sortedSizes(true, items);
                }

                int last = sorted[sorted.length - 1];
                // Without a count a run needs at least three cards. For example, ids 31, 42, 53
                // have ranks 3, 4, 5 and pass.
                if (((count == 0) ? sorted.length > 2 : sorted.length == count)
                        && last >= min && last <= max && isConsecutive(sorted)) {
                    return sorted;
                }
            } else if ("TU".equals(code)) {      // tứ quý
                if (sorted == null) {
                    sorted = sortedSizes(true, items);
                }

                int last;
                if ((last = sorted[sorted.length - 1]) >= min && last <= max && isPairRun(sorted)) {
                    return sorted;
                }
            } else if ("SANH2".equals(code)) {      // sảnh theo giá trị phụ
                if (sortedAlt == null) {
                    sortedAlt = sortedSizes(false, items);
                }

                int last = sortedAlt[sortedAlt.length - 1];
                if (((count == 0) ? sortedAlt.length > 2 : sortedAlt.length == count)
                        && last >= min && last <= max && isConsecutive(sortedAlt)) {
                    return sortedAlt;
                }
            } else if ("3DT".equals(code)) {      // 3 đôi thông
                if (sorted == null) {
                    sorted = sortedSizes(true, items);
                }

                int last;
                if ((last = sorted[sorted.length - 1]) >= min && last <= max && isTripleRun(sorted)) {
                    return sorted;
                }
            } else if ("4DT".equals(code)) {      // 4 đôi thông
                if (sorted == null) {
                    sorted = sortedSizes(true, items);
                }

                int last;
                if ((last = sorted[sorted.length - 1]) >= min && last <= max && isQuadRun(sorted)) {
                    return sorted;
                }
            } else if ("BO2".equals(code)) {     //  bộ theo giá trị phụ
                if (sortedAlt == null) {
                    sortedAlt = sortedSizes(false, items);
                }

                int last = sortedAlt[sortedAlt.length - 1];
                if ((count == 0 || sortedAlt.length == count)
                        && last >= min && last <= max && allSameTens(sortedAlt, 0, sortedAlt.length)) {
                    return sortedAlt;
                }
            }
        }

        return null;
    }

    /**
     * The flag picks the field, id when true and typeId when false. Both are sorted ascending by
     * insertion sort, so 42, 31, 53 becomes 31, 42, 53.
     */
    private static int[] sortedSizes(boolean ascending, ObjectList items) {    // insersion sort
        int n = items.size();
        int zero = 0;
        ObjectList list = items;
        boolean asc = ascending;

        int[] result = new int[n];

        if (asc) {
            int idx = n;

            while (--idx >= 0) {
                result[idx] = ((CardSprite) list.get(idx)).id;  // lấy id
            }
        } else {
            int idx = n;

            while (--idx >= 0) {
                result[idx] = ((CardSprite) list.get(idx)).typeId;      // lấy type id
            }
        }
        // insersion
        int k = n;
        int zero2 = 0;
        int[] arr = result;
        int len = k;

        for (int pass = 1; pass < len; pass++) {
            for (int j = pass; j > 0 && arr[j - 1] > arr[j]; j--) {
                int tmp = arr[j];
                arr[j] = arr[j - 1];
                arr[j - 1] = tmp;
            }
        }

        return result;
    }

    // kiểm tra nếu tất cả quân bài giống nhau
    private static boolean allSameTens(int[] values, int from, int to) {
        // Compares values[1] through values[to - 1] with the rank of values[0]. For example, 34
        // and 37 both have rank 3 and match.
        int tens = values[0] / 10;
        int idx = to;

        while (--idx > 0) {
            if (tens != values[idx] / 10) {
                return false;
            }
        }
        return true;
    }
    // kiểm tra giá trị còn lại có liên tiếp không

    private static boolean isConsecutive(int[] values) {
        int idx = values.length - 1;
        int prev = values[idx] / 10;

        while (--idx >= 0) {
            int cur = values[idx] / 10;
            // Each rank must be exactly one below the next, so a repeated rank breaks the run.
            if (prev != cur + 1) {
                return false;
            }
            prev = cur;
        }
        return true;
    }
    // kiểm tra có đúng 4 quân cùng giá trị không

    private static boolean isPairRun(int[] values) {
        if (values.length == 4 && allSameTens(values, 0, 4)) {
            return true;
        }
        return false;
    }
    // kiểm tra tổ hợp gồm 3 giá trị liên tiếp, mỗi giá trị lặp 2 lần

    private static boolean isTripleRun(int[] values) {
        // Needs six sorted values forming pairs of ranks r, r + 1 and r + 2, such as 30, 31, 40,
        // 41, 50, 51.
        if (values.length != 6) {
            return false;
        }

        int top = values[5] / 10;
        int middle = values[3] / 10;
        int lower = values[1] / 10;

        if (top == values[4] / 10 && middle == values[2] / 10 && lower == values[0] / 10
                && lower + 1 == middle && middle + 1 == top) {
            return true;
        }

        return false;
    }

    // kiểm tra 4 nhóm giá trị liên tiếp và mỗi nhóm 2 giá trị lặp lại
    private static boolean isQuadRun(int[] values) {
        // Like the six-value check but with four pairs: eight values covering ranks r to r + 3.
        if (values.length != 8) {
            return false;
        }

        int top = values[7] / 10;
        int upper = values[5] / 10;
        int middle = values[3] / 10;
        int lower = values[1] / 10;

        if (top == values[6] / 10 && upper == values[4] / 10 && middle == values[2] / 10 && lower == values[0] / 10
                && lower + 1 == middle && middle + 1 == upper && upper + 1 == top) {
            return true;
        }

        return false;
    }

    public ListLayout(int size) {
        items = new ObjectQueue(size);
        rowWidths = new int[size];
    }

    public void setOrigin(int x, int y) {
        originX = x;
        originY = y;
    }

    // thêm dòng vào layout
    public void addRow(ObjectList row) {
        int count;
        // When the queue is full, the oldest row is dropped before the new one is added.
        if ((count = items.size()) >= items.capacity()) {
            items.dequeue();    // lấy ra
        }

        // thêm vào hàng đợi
        items.enqueue(row);
    }

    // vẽ layout kiểu cột
    public void paintColumns(Graphics graphics) {
        int count = items.size();
        int stepX = CardSprite.anchorX;
        int stepY = CardSprite.anchorY;
        int y = originY + XteaCipher.alignY(scrollOffset, 0, (stepY * (count - 1) + CardSprite.imageHeight));

        for (int row = 0; row < count; row++) {
            ObjectList cells;
            CardSprite first;
            // Rows whose first() is null are skipped without advancing y.
            if ((first = (CardSprite) (cells = (ObjectList) items.peekAt(row)).first()) != null) {
                int extra = 0;
                // The shift halves the whole sum, centring the row on originX. With stepX 15,
                // imageWidth 40, four cards and no extra, x starts at originX - 42.
                int x = originX - (stepX * (cells.size() - 1) + CardSprite.imageWidth + rowWidths[row] >> 1);
                byte layer = first.layer;
                int size = cells.size();

                for (int col = 0; col < size; col++) {
                    CardSprite cell = (CardSprite) cells.get(col);
                    // A layer change within a row adds one more stepX gap. The total is saved in
                    // rowWidths, so the next paint centres the wider row.
                    if (layer != cell.layer) {
                        layer = cell.layer;
                        x += stepX;
                        extra += stepX;
                    }
                    // chỉnh vị trí cho quân bài
                    cell.setLocation(x, y);
                    cell.paint(graphics);
                    x += stepX;
                }
                rowWidths[row] = extra;
                y += stepY;
            }
        }
    }

    // vẽ layout kiểu dòng
    public void paintRows(Graphics graphics) {
        int count = items.size();
        int stepY = CardSprite.anchorY;
        int stepX = CardSprite.anchorX;
        int x = originX + XteaCipher.alignX(scrollOffset, 0, scrollOffsetX);
        int halfY = stepY >> 1;
        // Reset on each paint to imageWidth - stepX and grown by stepX per drawn row. It ends
        // holding the total span that alignX uses on the next paint.
        scrollOffsetX = CardSprite.imageWidth - stepX;

        for (int row = 0; row < count; row++) {
            ObjectList cells;
            CardSprite first;
            if ((first = (CardSprite) (cells = (ObjectList) items.peekAt(row)).first()) != null) {
                int extra = 0;
                int y = originY - (stepY * (cells.size() - 1) + CardSprite.imageHeight + rowWidths[row] >> 1);
                byte layer = first.layer;
                int size = cells.size();

                for (int col = 0; col < size; col++) {
                    CardSprite cell = (CardSprite) cells.get(col);
                    // Here a layer change pushes later cards down by half a step, and that shift
                    // is also recorded for the next paint's centring.
                    if (layer != cell.layer) {
                        layer = cell.layer;
                        y += halfY;
                        extra += halfY;
                    }
                    // chỉnh vị trí cho quân bài
                    cell.setLocation(x, y);
                    cell.paint(graphics);
                    y += stepY;
                }
                rowWidths[row] = extra;
                x += stepX;
                scrollOffsetX += stepX;
            }
        }
    }
}
