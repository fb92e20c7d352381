/*
 * Scans a list of classes by reflection for one group of members that together draw card art: a
 * one-field subclass that wraps the bitmap type, URL models with a string field below the same
 * image superclass, a state class that holds that image type, a two-argument constructor keyed by
 * the state class, and a static void renderer whose first parameter is the image type. find sorts
 * the classes into candidate lists, forms every combination of them, scores each one by field
 * counts and keeps only the top-scoring ties. All of this runs under one deadline and a cap on
 * combinations. A FOUND result can be turned into text with encode and rebuilt by restoreAll or
 * restore, which check each member again against the loaded classes.
 */
package io.github.fenvoza.zetacard.wallet;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Finds the Compose image model, card state constructor and renderer used to draw card art. */
public final class ComposeLayoutFinder {
    /**
     * Limits the layouts in a FOUND result, in a restored cache and after sibling expansion;
     * Scoring may hold one more than this, so that find sees the overflow and reports AMBIGUOUS.
     */
    public static final int MAX_EQUAL_LAYOUTS = 32;
    /**
     * Counts every pass of the innermost combination loop, whatever that combination scores; going
     * past it ends find with TOO_MANY.
     */
    public static final int MAX_MATCHES = 100_000;

    /**
     * NOT_FOUND means no combination was formed; AMBIGUOUS means the top score is shared by
     * renderers in different classes or by too many layouts; TOO_MANY and TIMED_OUT are early
     * exits and carry no layouts.
     */
    public enum Status { FOUND, NOT_FOUND, AMBIGUOUS, TOO_MANY, TIMED_OUT }

    /** One renderer field plus every model/state constructor needed to call the renderer. */
    public static final class Layout {
        public final Class<?> urlModel;
        /**
         * Field on the card state class whose declared type is the image model.
         */
        public final Field cardArt;
        /**
         * First instance String field declared directly on urlModel; source tries it before the
         * others.
         */
        public final Field url;
        /** All instance string fields of the URL model and its superclasses. */
        public final List<Field> textFields;
        /**
         * Bitmap model constructor that takes only the bitmap type.
         */
        public final Constructor<?> bitmapConstructor;
        /**
         * Card model constructor of shape (state class, Object); its first parameter type is the
         * card state class that encode writes out.
         */
        public final Constructor<?> cardConstructor;
        public final Method renderer;

        public Layout(Class<?> urlModel, Field cardArt, Field url,
                      Constructor<?> bitmapConstructor, Constructor<?> cardConstructor,
                      Method renderer) {
            this.urlModel = urlModel;
            this.cardArt = cardArt;
            this.url = url;
            // Gathered once here, so that source can fall back to any string field of the model,
            // inherited ones included.
            textFields = stringFields(urlModel);
            this.bitmapConstructor = bitmapConstructor;
            this.cardConstructor = cardConstructor;
            this.renderer = renderer;
        }

        public Class<?> imageModel() {
            // The bitmap model's direct superclass; find looks renderers up by this class, so it
            // equals the renderer's first parameter type.
            return bitmapConstructor.getDeclaringClass().getSuperclass();
        }

        /**
         * Needed before reflective get, newInstance or invoke on non-public members; find calls it
         * only for FOUND layouts, and restore calls it for each layout it rebuilds.
         */
        public void makeAccessible() {
            cardArt.setAccessible(true);
            url.setAccessible(true);
            bitmapConstructor.setAccessible(true);
            cardConstructor.setAccessible(true);
            renderer.setAccessible(true);
            for (Field field : textFields) field.setAccessible(true);
        }

        /** Returns the HTTPS address exposed by this particular model instance. */
        public String source(Object model) throws IllegalAccessException {
            // Returns null for instances of other image model subclasses, so callers can pass any
            // model and try each layout in turn.
            if (!urlModel.isInstance(model)) return null;
            Object first = url.get(model);
            if (first instanceof String && ((String) first).startsWith("https://")) {
                return (String) first;
            }
            for (Field field : textFields) {
                Object value = field.get(model);
                // Takes the first string field, in declaration-walk order, whose value starts with
                // the HTTPS scheme; fields that are null or not strings are skipped.
                if (value instanceof String && ((String) value).startsWith("https://")) {
                    return (String) value;
                }
            }
            return null;
        }

        /**
         * Writes ten "|"-separated fields in the order restore reads them: version, state class,
         * card model class, URL model, bitmap model, art field name, url field name, renderer
         * class, renderer name and parameter type names.
         */
        public String encode() {
            StringBuilder signature = new StringBuilder();
            // Primitive parameters come out as names such as "int", which typeFor maps back; a
            // renderer (Img, String, int) gives "Img's name,java.lang.String,int".
            for (Class<?> type : renderer.getParameterTypes()) {
                if (signature.length() > 0) signature.append(',');
                signature.append(type.getName());
            }
            return String.join("|", CACHE_VERSION,
                    cardConstructor.getParameterTypes()[0].getName(),
                    cardConstructor.getDeclaringClass().getName(),
                    urlModel.getName(), bitmapConstructor.getDeclaringClass().getName(),
                    cardArt.getName(), url.getName(),
                    renderer.getDeclaringClass().getName(), renderer.getName(),
                    signature.toString());
        }

        /**
         * Compares every member but urlModel; Field.equals includes the declaring class, and url
         * is declared on urlModel, so equal url fields imply the same URL model.
         */
        boolean sameAs(Layout other) {
            return cardArt.equals(other.cardArt) && url.equals(other.url)
                    && renderer.equals(other.renderer)
                    && bitmapConstructor.equals(other.bitmapConstructor)
                    && cardConstructor.equals(other.cardConstructor);
        }
    }

    /** Search outcome with candidate counts and the best-scoring layouts. */
    public static final class Result {
        public final Status status;
        public final List<Layout> layouts;
        public final Layout layout;
        /**
         * Counts of candidates found in the first pass; renderers counts methods, not classes.
         */
        public final int bitmapModels;
        public final int urlModels;
        public final int cardStates;
        public final int renderers;
        /**
         * Combinations tried: MAX_MATCHES + 1 for TOO_MANY and 0 for any timeout.
         */
        public final int matches;
        /**
         * Integer.MIN_VALUE when no layout was scored.
         */
        public final int bestScore;

        Result(Status status, List<Layout> layouts, int bitmapModels,
               int urlModels, int cardStates, int renderers, int matches,
               int bestScore) {
            this.status = status;
            // A null list becomes empty, so layout is null for every status except FOUND.
            this.layouts = layouts == null
                    ? Collections.<Layout>emptyList()
                    : Collections.unmodifiableList(layouts);
            // The first layout offered at the top score.
            layout = this.layouts.isEmpty() ? null : this.layouts.get(0);
            this.bitmapModels = bitmapModels;
            this.urlModels = urlModels;
            this.cardStates = cardStates;
            this.renderers = renderers;
            this.matches = matches;
            this.bestScore = bestScore;
        }

        public String summary() {
            return "Compose candidates: " + bitmapModels + " bitmap, "
                    + urlModels + " URL, " + cardStates + " state, "
                    + renderers + " renderer; " + matches + " match(es), "
                    + layouts.size() + " equal best layout(s), " + status;
        }

        /**
         * Joined with the separator that restoreAll splits on; an empty result gives an empty
         * string, which restoreAll rejects.
         */
        public String encode() {
            List<String> entries = new ArrayList<String>();
            for (Layout layout : layouts) entries.add(layout.encode());
            return String.join(LIST_SEPARATOR, entries);
        }
    }

    /**
     * Written as the first field of every entry; restore rejects entries that carry a different
     * value.
     */
    static final String CACHE_VERSION = "v2";
    /**
     * Superclass steps that descendsFrom walks: 3 covers parent, grandparent and
     * great-grandparent.
     */
    static final int MAX_IMAGE_DEPTH = 3;
    private static final String LIST_SEPARATOR = ";";

    /**
     * Compared with ==, so fields and constructors that use a subclass of this type don't match.
     */
    private final Class<?> bitmapType;

    public ComposeLayoutFinder(Class<?> bitmapType) {
        this.bitmapType = bitmapType;
    }

    /** Searches the given classes within a monotonic time budget. */
    public Result find(List<Class<?>> classes, long timeBudgetMillis) {
        // One deadline is shared by the classification pass, cardStatesFor and the combination
        // loops.
        Deadline deadline = new Deadline(timeBudgetMillis);
        List<Class<?>> bitmapModels = new ArrayList<Class<?>>();
        List<Class<?>> urlModels = new ArrayList<Class<?>>();
        List<Class<?>> cardStates = new ArrayList<Class<?>>();
        Map<Class<?>, List<Constructor<?>>> cardConstructors =
                new HashMap<Class<?>, List<Constructor<?>>>();
        Map<Class<?>, List<Method>> renderers =
                new LinkedHashMap<Class<?>, List<Method>>();
        int renderCount = 0;

        for (Class<?> type : classes) {
            // A timeout returns the candidate counts gathered so far, with no layouts.
            if (deadline.passed()) return timedOut(bitmapModels, urlModels, cardStates, renderCount);
            // Reflection on a class whose member types can't be resolved can throw linkage errors;
            // catching Throwable skips only that class.
            try {
                int fields = 0, bitmaps = 0, strings = 0;
                for (Field field : type.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers())) continue;
                    fields++;
                    if (field.getType() == bitmapType) bitmaps++;
                    if (field.getType() == String.class) strings++;
                }
                Class<?> superclass = type.getSuperclass();
                // Bitmap and URL models need a superclass other than Object, because that
                // superclass is the image model used to pair them.
                if (superclass != null && superclass != Object.class) {
                    // Bitmap model: exactly one instance field, of bitmapType, and a constructor
                    // that takes only that type.
                    if (fields == 1 && bitmaps == 1 && hasConstructor(type, bitmapType)) {
                        bitmapModels.add(type);
                    }
                    // URL model: at least one string field and a constructor with two or more
                    // parameters that starts with String.
                    if (strings >= 1 && hasUrlConstructor(type)) {
                        urlModels.add(type);
                    }
                }
                // Loose filter; cardStatesFor later keeps only classes with an image-typed field
                // and a matching constructor. A class may land in several lists.
                if (fields >= 5) cardStates.add(type);
                // Classes with 2 to 4 fields supply the (state, Object) card model constructors,
                // indexed by their state type.
                if (fields >= 2 && fields <= 4) indexKeyedConstructors(type, cardConstructors);
                for (Method method : type.getDeclaredMethods()) {
                    if (isRendererShape(method)) {
                        // Grouped by first parameter type, so the second pass fetches the
                        // renderers for an image model in one lookup.
                        List<Method> group = renderers.computeIfAbsent(
                                method.getParameterTypes()[0], ignored -> new ArrayList<Method>());
                        group.add(method);
                        renderCount++;
                    }
                }
            } catch (Throwable ignored) {
                // Continue with the remaining classes.
            }
        }

        // A fresh field-count cache, shared by every offer in this call.
        Scoring scoring = new Scoring(new HashMap<Class<?>, int[]>());
        int matches = 0;
        for (Class<?> bitmapModel : bitmapModels) {
            Class<?> imageModel = bitmapModel.getSuperclass();
            List<Method> group = renderers.getOrDefault(imageModel, Collections.<Method>emptyList());
            if (group.isEmpty()) continue;
            Constructor<?> bitmapConstructor;
            try {
                bitmapConstructor = bitmapModel.getDeclaredConstructor(bitmapType);
            } catch (NoSuchMethodException e) {
                continue;
            }
            // null from cardStatesFor means the deadline passed; an empty list only skips this
            // bitmap model.
            List<CardState> states = cardStatesFor(imageModel, cardStates, deadline);
            if (states == null) return timedOut(bitmapModels, urlModels, cardStates, renderCount);
            if (states.isEmpty()) continue;

            // Tries URL models × states × constructors keyed by that state × renderers; 2 URL
            // models, 3 states with one constructor each and 4 renderers give 24 matches.
            for (Class<?> urlModel : urlModels) {
                if (!descendsFrom(urlModel, imageModel)) continue;
                Field url = firstInstanceField(urlModel, String.class);
                if (url == null) continue;
                for (CardState state : states) {
                    List<Constructor<?>> cardConstructorGroup =
                            cardConstructors.getOrDefault(
                                    state.type, Collections.<Constructor<?>>emptyList());
                    Field art = state.art;
                    for (Constructor<?> cardConstructor : cardConstructorGroup) {
                        for (Method renderer : group) {
                            if (deadline.passed()) {
                                return timedOut(bitmapModels, urlModels, cardStates, renderCount);
                            }
                            // Counted before the cap check, so TOO_MANY reports MAX_MATCHES + 1.
                            matches++;
                            if (matches > MAX_MATCHES) {
                                return new Result(Status.TOO_MANY, null, bitmapModels.size(),
                                        urlModels.size(), cardStates.size(), renderCount,
                                        matches, scoring.bestScore);
                            }
                            scoring.offer(new Layout(urlModel, art, url, bitmapConstructor,
                                    cardConstructor, renderer));
                        }
                    }
                }
            }
        }

        // No combinations gives NOT_FOUND; a tie across renderer classes, an empty best list or
        // more than MAX_EQUAL_LAYOUTS equal layouts gives AMBIGUOUS; anything else is FOUND.
        Status status = matches == 0 ? Status.NOT_FOUND
                : (scoring.tie || scoring.best().isEmpty()
                    || scoring.best().size() > MAX_EQUAL_LAYOUTS)
                ? Status.AMBIGUOUS : Status.FOUND;
        // Only FOUND layouts gain siblings: other URL models below the same image model that reuse
        // the found renderer and constructors.
        List<Layout> layouts = status == Status.FOUND
                ? withSiblingUrlModels(scoring.best(), urlModels) : null;
        if (layouts != null) for (Layout layout : layouts) layout.makeAccessible();
        return new Result(status, layouts, bitmapModels.size(), urlModels.size(),
                cardStates.size(), renderCount, matches, scoring.bestScore);
    }

    /** Rebuilds one or more layouts from an encoded cache string. */
    public List<Layout> restoreAll(ClassLoader loader, String encoded) throws ReflectiveOperationException {
        if (encoded == null || encoded.isEmpty()) {
            throw new IllegalArgumentException("Empty Compose hook cache");
        }
        List<Layout> layouts = new ArrayList<Layout>();
        // Every entry must restore; the first one that fails throws and rejects the whole cache.
        // String.split drops trailing empty entries.
        for (String entry : encoded.split(LIST_SEPARATOR)) {
            layouts.add(restore(loader, entry));
        }
        // Checked after all entries are rebuilt, so a cache with too many entries still pays for
        // restoring them before it is rejected.
        if (layouts.size() > MAX_EQUAL_LAYOUTS) {
            throw new IllegalArgumentException("Too many cached Compose layouts");
        }
        return layouts;
    }

    /** Rebuilds a cached layout and verifies every member. */
    public Layout restore(ClassLoader loader, String encoded) throws ReflectiveOperationException {
        // The -1 limit keeps a trailing empty field, so an entry with an empty parameter list
        // still splits into 10 parts instead of 9.
        String[] parts = encoded.split("\\|", -1);
        if (parts.length != 10 || !CACHE_VERSION.equals(parts[0])) {
            throw new IllegalArgumentException("Invalid Compose hook cache");
        }

        // initialize=false loads the classes without running their static initializers.
        Class<?> cardStateClass = Class.forName(parts[1], false, loader);
        Class<?> cardModelClass = Class.forName(parts[2], false, loader);
        Class<?> urlModelClass = Class.forName(parts[3], false, loader);
        Class<?> bitmapModelClass = Class.forName(parts[4], false, loader);
        // The image model isn't stored; it is taken again from the bitmap model's superclass, as
        // find does.
        Class<?> imageModelClass = bitmapModelClass.getSuperclass();
        Field cardArt = cardStateClass.getDeclaredField(parts[5]);
        Field url = urlModelClass.getDeclaredField(parts[6]);
        // The art field must still hold the image model, url must still be a String, and the URL
        // model must still sit within MAX_IMAGE_DEPTH levels below the image model.
        if (cardArt.getType() != imageModelClass || url.getType() != String.class
                || !descendsFrom(urlModelClass, imageModelClass)) {
            throw new NoSuchFieldException("Saved Compose fields changed");
        }

        Constructor<?> bitmapConstructor =
                bitmapModelClass.getDeclaredConstructor(bitmapType);
        // (state, Object) is the only constructor shape that indexKeyedConstructors accepts.
        Constructor<?> cardConstructor = cardModelClass.getDeclaredConstructor(
                cardStateClass, Object.class);
        Class<?> rendererClass = Class.forName(parts[7], false, loader);
        // An empty signature field gives zero parameter types, which the renderer check below
        // rejects.
        String[] parameterNames = parts[9].isEmpty()
                ? new String[0] : parts[9].split(",");
        Class<?>[] parameterTypes = new Class<?>[parameterNames.length];
        for (int i = 0; i < parameterNames.length; i++) {
            parameterTypes[i] = typeFor(parameterNames[i], loader);
        }
        Method renderer = rendererClass.getDeclaredMethod(parts[8], parameterTypes);
        // The renderer must still take the image model first and still pass isRendererShape;
        // getDeclaredMethod has already matched the exact parameter list.
        if (parameterTypes.length == 0 || parameterTypes[0] != imageModelClass
                || !isRendererShape(renderer)) {
            throw new NoSuchMethodException("Saved Compose renderer changed");
        }

        Layout layout = new Layout(urlModelClass, cardArt, url,
                bitmapConstructor, cardConstructor, renderer);
        layout.makeAccessible();
        return layout;
    }

    /** True if base is one of the first MAX_IMAGE_DEPTH superclasses of type. */
    static boolean descendsFrom(Class<?> type, Class<?> base) {
        Class<?> current = type.getSuperclass();
        for (int depth = 0; current != null && depth < MAX_IMAGE_DEPTH;
                current = current.getSuperclass(), depth++) {
            if (current == base) return true;
        }
        return false;
    }

    /** Adds layouts for other URL models below the same image model, up to the layout limit. */
    private static List<Layout> withSiblingUrlModels(List<Layout> matches, List<Class<?>> urlModels) {
        List<Layout> expanded = new ArrayList<Layout>(matches);
        for (Layout match : matches) {
            Class<?> imageModel = match.imageModel();
            for (Class<?> urlModel : urlModels) {
                if (expanded.size() >= MAX_EQUAL_LAYOUTS) return expanded;
                if (urlModel == match.urlModel || !descendsFrom(urlModel, imageModel)) continue;
                Field url = firstInstanceField(urlModel, String.class);
                if (url == null) continue;
                Layout sibling = new Layout(urlModel, match.cardArt, url,
                        match.bitmapConstructor, match.cardConstructor, match.renderer);
                boolean duplicate = false;
                // The sibling has a new url field, so it only matches an entry already added for
                // the same URL model from another match.
                for (Layout existing : expanded) duplicate |= existing.sameAs(sibling);
                if (!duplicate) expanded.add(sibling);
            }
        }
        return expanded;
    }

    /**
     * Walks from type up to, but not including, Object, listing subclass fields before superclass
     * fields.
     */
    private static List<Field> stringFields(Class<?> type) {
        List<Field> fields = new ArrayList<Field>();
        while (type != null && type != Object.class) {
            for (Field f : type.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers()) && f.getType() == String.class) {
                    fields.add(f);
                }
            }
            type = type.getSuperclass();
        }
        return fields;
    }

    /**
     * Class.forName cannot load primitive names, so the names that Class.getName gives for
     * primitives are mapped here.
     */
    private static Class<?> typeFor(String name, ClassLoader loader) throws ClassNotFoundException {
        switch (name) {
            case "boolean": return Boolean.TYPE;
            case "byte": return Byte.TYPE;
            case "char": return Character.TYPE;
            case "double": return Double.TYPE;
            case "float": return Float.TYPE;
            case "int": return Integer.TYPE;
            case "long": return Long.TYPE;
            case "short": return Short.TYPE;
            default: return Class.forName(name, false, loader);
        }
    }

    /** Matches a static void method taking an object first, plus strings, floats and ints. */
    public static boolean isRendererShape(Method m) {
        // Example: (Object, String, float, int, int, boolean) has 6 parameters, 1 string, 1 float
        // and 2 ints, so it passes; a primitive first parameter or boxed Float and Integer types
        // don't count.
        if (!Modifier.isStatic(m.getModifiers()) || m.getReturnType() != Void.TYPE) return false;
        Class<?>[] p = m.getParameterTypes();
        if (p.length < 6 || p.length > 14 || p[0].isPrimitive()) return false;
        int strings = 0, floats = 0, ints = 0;
        for (Class<?> t : p) {
            if (t == String.class) strings++;
            else if (t == Float.TYPE) floats++;
            else if (t == Integer.TYPE) ints++;
        }
        return strings >= 1 && floats >= 1 && ints >= 2;
    }

    /**
     * Uses its own field-count cache, separate from any search.
     */
    static int score(Layout layout) {
        return score(layout, new HashMap<Class<?>, int[]>());
    }

    /**
     * Adds up to 12 points: 5 for the exact 11-parameter renderer layout (else 1 for 9 to 13
     * parameters), 2 plus 1 for a URL model with exactly 2 string fields and 3 to 4 fields, 2 plus
     * 1 for a state class with exactly 3 booleans and 8 to 10 fields, and 1 for a card model with
     * exactly 2 fields.
     */
    private static int score(Layout layout, Map<Class<?>, int[]> shapes) {
        int score = 0;
        Class<?>[] p = layout.renderer.getParameterTypes();
        if (p.length == 11 && p[1] == String.class && p[5] == Float.TYPE
                && p[9] == Integer.TYPE && p[10] == Integer.TYPE) score += 5;
        else if (p.length >= 9 && p.length <= 13) score++;

        int[] urlShape = shape(layout.urlModel, shapes);
        if (urlShape[1] == 2) score += 2;
        if (urlShape[0] >= 3 && urlShape[0] <= 4) score++;

        // The card constructor's first parameter is the card state class.
        int[] stateShape = shape(layout.cardConstructor.getParameterTypes()[0], shapes);
        if (stateShape[2] == 3) score += 2;
        if (stateShape[0] >= 8 && stateShape[0] <= 10) score++;

        int[] cardModelShape = shape(layout.cardConstructor.getDeclaringClass(), shapes);
        if (cardModelShape[0] == 2) score++;
        return score;
    }

    /** Counts instance fields: [0] all, [1] strings, [2] booleans. */
    private static int[] shape(Class<?> type, Map<Class<?>, int[]> shapes) {
        // Counts only fields declared on the class itself; inherited fields are not included.
        // Results are cached per class in the map passed in.
        int[] cached = shapes.get(type);
        if (cached != null) return cached;
        int[] found = new int[3];
        for (Field field : type.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers())) continue;
            found[0]++;
            if (field.getType() == String.class) found[1]++;
            if (field.getType() == Boolean.TYPE) found[2]++;
        }
        shapes.put(type, found);
        return found;
    }

    /** Tracks one or more equally-ranked layouts without storing every match. */
    private static final class Scoring {
        private final List<Layout> best = new ArrayList<Layout>();
        /**
         * Starts at Integer.MIN_VALUE, so the first offer always takes the lead.
         */
        int bestScore = Integer.MIN_VALUE;
        /**
         * Set when an equal score comes from a different renderer class or when the list is full;
         * a strictly higher score clears it.
         */
        boolean tie;
        private final Map<Class<?>, int[]> shapes;

        Scoring(Map<Class<?>, int[]> shapes) {
            this.shapes = shapes;
        }

        List<Layout> best() { return best; }

        void offer(Layout layout) {
            int score = ComposeLayoutFinder.score(layout, shapes);
            if (score > bestScore) {
                bestScore = score;
                best.clear();
                best.add(layout);
                tie = false;
                return;
            }
            // Lower scores are dropped without being stored, so memory stays bounded no matter how
            // many matches there are.
            if (score < bestScore || best.isEmpty()) return;
            // An equal score from a renderer in a different class marks a tie, but the layout is
            // still kept below.
            if (layout.renderer.getDeclaringClass()
                    != best.get(0).renderer.getDeclaringClass()) {
                tie = true;
            }
            for (Layout existing : best) {
                if (existing.sameAs(layout)) return;
            }
            // Allows a list of up to MAX_EQUAL_LAYOUTS + 1 entries, so that find can see the
            // overflow.
            if (best.size() <= MAX_EQUAL_LAYOUTS) best.add(layout);
            else tie = true;
        }
    }

    /**
     * For callers whose budget ran out before find was called; every count is zero.
     */
    public static Result timedOutBeforeMatching() {
        return new Result(Status.TIMED_OUT, null, 0, 0, 0, 0, 0, Integer.MIN_VALUE);
    }

    /**
     * Keeps the candidate counts but reports zero matches, even when some were counted.
     */
    private Result timedOut(List<Class<?>> bitmapModels, List<Class<?>> urlModels,
                            List<Class<?>> cardStates, int renderCount) {
        return new Result(Status.TIMED_OUT, null, bitmapModels.size(), urlModels.size(),
                cardStates.size(), renderCount, 0, Integer.MIN_VALUE);
    }

    /** A monotonic clock against which every scan stage checks the same budget. */
    private static final class Deadline {
        private final long end;

        /**
         * A budget of zero or less means no limit; 500 ms gives an end 500,000,000 ns after now on
         * the monotonic nanoTime clock.
         */
        Deadline(long budgetMillis) {
            end = budgetMillis <= 0
                    ? Long.MAX_VALUE : System.nanoTime() + budgetMillis * 1_000_000L;
        }

        boolean passed() { return end != Long.MAX_VALUE && System.nanoTime() > end; }
    }

    /**
     * Pairs a state class with its first field of the image model type.
     */
    private static final class CardState {
        final Class<?> type;
        final Field art;

        CardState(Class<?> type, Field art) {
            this.type = type;
            this.art = art;
        }
    }

    /**
     * Returns null when the deadline passes, so the caller can tell a timeout from an empty list.
     */
    private static List<CardState> cardStatesFor(
            Class<?> expected, List<Class<?>> states, Deadline deadline) {
        List<CardState> result = new ArrayList<CardState>();
        for (Class<?> type : states) {
            if (deadline.passed()) return null;
            try {
                Field art = firstInstanceField(type, expected);
                // The state needs a field of the image type and a constructor with 5 to 12
                // parameters whose first parameter is that image type.
                if (art != null && hasCardConstructor(type, expected)) {
                    result.add(new CardState(type, art));
                }
            } catch (Throwable ignored) {
                // A class that fails to resolve must not hide the rest.
            }
        }
        return result;
    }

    /**
     * A constructor (State, Object) is filed under State; (int, Object) and constructors with any
     * other number of parameters are skipped.
     */
    private static void indexKeyedConstructors(
            Class<?> type, Map<Class<?>, List<Constructor<?>>> target) {
        for (Constructor<?> constructor : type.getDeclaredConstructors()) {
            Class<?>[] p = constructor.getParameterTypes();
            if (p.length == 2 && p[1] == Object.class && !p[0].isPrimitive()) {
                target.computeIfAbsent(p[0], ignored -> new ArrayList<Constructor<?>>()).add(constructor);
            }
        }
    }

    /**
     * Matches the exact type only; getDeclaredFields returns fields in no specified order, so
     * "first" follows whatever order it gives.
     */
    private static Field firstInstanceField(Class<?> owner, Class<?> expected) {
        for (Field field : owner.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers()) && field.getType() == expected) return field;
        }
        return null;
    }

    /**
     * Requires a constructor with exactly one parameter of that type.
     */
    private static boolean hasConstructor(Class<?> owner, Class<?> parameterType) {
        try {
            owner.getDeclaredConstructor(parameterType);
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    private static boolean hasUrlConstructor(Class<?> owner) {
        for (Constructor<?> constructor : owner.getDeclaredConstructors()) {
            Class<?>[] p = constructor.getParameterTypes();
            if (p.length >= 2 && p[0] == String.class) return true;
        }
        return false;
    }

    private static boolean hasCardConstructor(Class<?> owner, Class<?> expectedState) {
        for (Constructor<?> constructor : owner.getDeclaredConstructors()) {
            Class<?>[] p = constructor.getParameterTypes();
            if (p.length >= 5 && p.length <= 12 && p[0] == expectedState) return true;
        }
        return false;
    }
}
