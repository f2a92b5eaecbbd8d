/*
 * Shows a scrollable catalogue of games, one 120 px row each under a 50 px title bar, and lets the
 * player open an entry into a detail view and order it for their own phone or send it to another
 * number. Four parallel arrays filled in the constructor (titles, descriptions, codes, image keys)
 * share one index, held in selectedIndex, which the key and pointer handlers set and paint reads.
 * orderMode switches both input handling and painting between the list and the detail view, and
 * touchState records which target a touch sequence pressed so later move and release events go to
 * the same target. Ordering runs as a chain of dialogs: showOrderDialog opens menu 1, onMessage
 * acts on the choice or opens the phone prompt, onEvent validates the typed number and starts the
 * request, and setFocus shows the outcome in menu 3. previewScroll and animationEnd are shared
 * between input handlers and paint under lock.
 */
package pl.calmetix.pacman;

/**
 * Every array read with selectedIndex must keep the same length and order: titles sets the list
 * height and the key wrap-around, imageKeys sets the icon count, and descriptions and codes are
 * read with the same index, so a short array throws when that row is opened or ordered.
 */
public final class GiftOrderScreen extends Component {
	
	
	/**
	 * Direction of the running preview animation: true when key -1 started it, which makes paint
	 * add 100 px to previewScroll (toward 0, the top of the text); false subtracts 100 px.
	 */
	private boolean scrollForward;
	

	/**
	 * Dialog currently shown, or one of the AppContext sentinels. CONSUMED means "handled,
	 * nothing more to show" and is always turned into NONE before a handler returns.
	 */
	private OptionMenu dialog;
	

	/**
	 * Number for the gift flow. onEvent stores the trimmed, +48-prefixed number and keeps it after
	 * a valid send so setFocus can word the result as a gift; after invalid input it holds the raw
	 * text, which onMessage puts back into the prompt. Cancelling and setFocus reset it to null.
	 */
	private String phoneNumber;
	


	/**
	 * Gesture the current touch sequence began with: 0 none, 1 order button held, 2 back button
	 * held, 3 list drag, 4 preview text drag, 5 order box held. onPointer's default branches set
	 * it on a press (action 0), and releases (action 2) reset it to 0, so moves reach the target
	 * that got the press.
	 */
	private int touchState;
	
	/**
	 * Y of the last pointer event in a drag; each move scrolls by the difference to it and then
	 * replaces it, so scrolling follows the finger step by step rather than from the press point.
	 */
	private int touchStartY;

	/**
	 * The scroll offset of the list.
	 */
	private volatile int scrollOffset;
	
	/**
	 * Whether the back button is currently being pressed.
	 */
	private volatile boolean backPressed;
	
	/**
	 * Whether the order button is currently being pressed.
	 */
	private volatile boolean orderPressed;
	
	/**
	 * Whether the "order for free" box next to the game image is currently being pressed.
	 */
	private volatile boolean previewPressed;
	
	/**
	 * If in preview mode, the preview content.
	 *
	 */
	private volatile TextBlock previewView;
	
	/**
	 * The preview scroll offset.
	 */
	private int previewScroll;
	
	/**
	 * Guards previewScroll and animationEnd, which key, pointer and paint code all read and
	 * write.
	 */
	private Object lock;
	
	/**
	 * End time of the 200 ms key scroll animation, or 0 when none runs. onKey sets it from
	 * toLocalTime(host.engine.currentTime()) and starts a new animation only while it is 0; paint
	 * compares it with now and sets it back to 0 after the last frame.
	 */
	private long animationEnd;
	
	//**********************************************************************
	// CONSTANTS
	//**********************************************************************
	
	// titles
	private String[] titles;
	
	// descriptions
	private String[] descriptions;

	// codes
	private String[] codes;

	// images keys
	private String[] imageKeys;

	//**********************************************************************
	// VARIABLES
	//**********************************************************************
	
	/**
	 * The content service reference.
	 */
	private final ContentService content;

	/**
	 * Font for the title bar and button labels; its height also sets the button bar height.
	 */
	private final BitmapFont font;
	
	/**
	 * Tinted copy of font, used for row titles and the order box label.
	 */
	private final BitmapFont smallFont;
	
	/**
	 * Whether the details of a game are shown.
	 */
	private volatile boolean orderMode;
	
	/**
	 * The index of the selected game.
	 */
	private volatile int selectedIndex;
	
	//**********************************************************************
	// Other variables
	//**********************************************************************
	private final int buttonHeight;
	
	/**
	 * Y of a button label, measured down from buttonBarY.
	 */
	private final int buttonTextOffset;
	
	/**
	 * Top edge of the bottom button bar. The list and preview areas end here, and touches at or
	 * below it (or up to 30 px above it while a button is held) count as button presses.
	 */
	private final int buttonBarY;
	
	/**
	 * Height of the list viewport, not a y coordinate: the list is clipped from y 50 to 50 +
	 * listBottom, which equals buttonBarY. Scroll limits and the scroll bar compare the content
	 * height with it.
	 */
	private final int listBottom;
	
	/**
	 * Total height of content.
	 */
	private final int listContentHeight;
	
	/**
	 * Visible height of the preview text area.
	 */
	private final int minPreviewScroll;
	
	private final int backTextWidth;
	
	/**
	 * Width of the back button: the label plus 10 px on each side, since the label is drawn at x
	 * 10. The button sits flush with the right edge.
	 */
	private final int backButtonX;
	
	private final int orderTextWidth;

	/**
	 * Width of the order button at the left edge, sized the same way as backButtonX.
	 */
	private final int orderButtonX;

	/**
	 * Width of the order box label, used only to centre it.
	 */
	private final int popupButtonWidth;

	/**
	 * Label y inside the 96 px tall order box, centring it vertically.
	 */
	private final int popupTextY;

	/**
	 * Order box width: the box starts at x 132 (120 + 12) and leaves a 12 px right margin.
	 */
	private final int popupWidth;

	/**
	 * Label x inside the order box, centring the label horizontally.
	 */
	private final int popupTextX;
	
	/**
	 * Icons loaded from imageKeys in the same order; an entry can be null, and paint then skips
	 * it.
	 */
	private Sprite[] icons;

//**********************************************************************
// CONSTRUCTOR
//**********************************************************************

	public GiftOrderScreen(AppContext host) {
		// The component covers the whole host area; all the layout below derives from this size
		// and the font.
		super(host, host.width, host.height);
		
		// Created before any handler can run, because onKey, onPointer and paint all synchronise
		// on it.
		lock = new Object();
		
		animationEnd = 0;
		
		// titles
		titles = new String[]{
			"Polska Farma",
			"Owocowe Bąbelki",
			"Diamenty Atlantydy",
			"Gumisie",
			"Football Manager",
			"Czarny Punkt",
			"Zwierzaki Atakują",
			"Bombki Mikołaja",
			"Operacja Rzeka",
			"IQ Milionera",
			"Diamenty 3: Cuksy",
			"Mega Wieżowce",
			"Android Reaktywacja",
			"Wisielec",
			"Inwazja Robali",
			"Rajski Hotel",
			"Koła Fortuny",
			"Trzep w Łeb",
			"Magiczny Totem",
			"Dragon Defense",
			"Złoty Skok",
			"Wojna Czołgów",
			"Roślinki vs Duchy",
			"Wykreślanka",
			"Dr Pacman",
			"Diamenty",
			"Odpicuj Furę",
			"Burgermania",
			"Super Barman",
			"Piekielna Kuchnia",
			"Pasjans PRO",
			"Graj w Ciemno",
			"Magiczne Runy",
			"Pyton Super Wąż",
			"MissWapster",
			"Roślinki vs Robale",
			"Żywa Woda",
			"Kreatorka Mody",
			"Ćwiećgłówki",
			"Wojownicy z Ulicy",
			"Moja Rybka",
			"Magiczna Rybka",
			"PiardoFon",
			"SuperDetektor",
			"Data Śmierci",
			"MobiŚciąga",
			"Test Zdrady",
			"Rentgen",
			"Prezentofon",
			"Wuwuzela",
		};

		// descriptions
		descriptions = new String[]{
			"Słuchajcie jest sprawa. Czas oddzielić ziarno od plew, perły od wieprzy i musztardę od obiadu. Czas sprawdzić, kto z nas zasługuje na miano prawdziwego Polaka. A nic lepiej tego nie sprawdzi jak tydzień na działce! Zdejmij znad telewizora sierp po dziadku, z szafy wyciągnij gumofilce i hajda na pole. Czekają plony do zebrania, żywe do wykarmienia i miastowe do oskubania!",
			"Bąbelki od wielu lat cieszą ludzi i nigdy się nie nudzą. Czym nasza wersja różni się od innych tego typu gier? Po pierwsze - jest naprawdę KOLOROWA. Nie można oderwać wzroku! Po drugie - oferujemy Ci aż trzy tryby rozgrywki oraz wiele urozmaiceń, których nie znajdziesz u konkurencji - czaszki, supermoce, ranking... trofea! A po trzecie - nasza gra jest do pobrania ZA DARMO! Tak, tak, to nie żart, to wszystko dzieje się naprawdę. Pobierz Bąbelki już teraz!",
			"Jedna z najlepszych gier dekady powraca w niesamowitej fabularnej odsłonie! Dzięki Twojej wyjątkowej zdolności do wyłuskiwania drogich kamieni masz okazję uczestniczyć w ściśle tajnej ekspedycji. Wraz z archeologiem Archi przemierzysz cały świat w poszukiwaniu fragmentów mapy wskazującej drogę do... zaginionej Atlantydy! Wielka przygoda czeka na Ciebie, wystarczy zainstalować grę :)",
			"Genów nie oszukasz. Twój prapraprapraprapraprapraprapra pradziadek siedział sobie większośc roku w lesie i zbierał. Jagody, grzyby, czereśnie, agrest oraz różne przemyślenia, ale nimi zajmować się nie będziemy. Zamiłowanie do zbieractwa zostało gdzieś głęboko zakodowane w Twoim DNA. Ale okazji masz coraz mniej, truskaweczki na bazarku, jabłka w supermarkecie, a w pracy to co można zbierać? Gile w nosie? Na szczęście są Gumisie! Piękne, wspaniałe, przepyszne żelki. Zrywaj je dzień i noc, na sto różnych sposobów. No dalej, ulegnij swoim pierwotnym instyktom, daj się ponieść tej manii, która od zawsze w Tobie tkwi :)",
			"Ile to razy siedzisz przed telewizorem i mówisz na głos: 'Bosh! Co za cymbał dobierał tę drużynę! Przecież oni w ogóle nie umieją grać razem, a czemu Wyparło znowu na ławce?'. Czas najwyższy wziąć sprawy w swoje ręce i pokazać, że zrobisz to lepiej. Stwórz drużynę marzeń, która dotrze do Ligi Mistrzów i rozniesie ją w drzazgi! Puchary i trofea czekają na Ciebie!",
			"Jest piękna! Zgrabna jak mało która, szybka i pewna siebie, uległa, ale potrafi pokazać pazur! Lubi też pomruczeć. Po prostu ideał. Twoja nowa ciężarówka! Zakładaj kaszkieta, wskakuj na budę i ruszaj w trasę. Przed Tobą setki kilometrów czarnych serpentyn, autostrady, wiadukty, kontrole drogowe, wyprzedzanie na trzeciego, wymuszanie pierwszeństwa i kolekcjonowanie punktów karnych!",
			"Już nie tylko zajączek jest wkurzony. Także skunks, królik, żółw i jeżyk oraz wiewióra mają ochotę przyfasolić niedźwiedziowi! Zwierzaki w lesie podnoszą głowy! Podnoszą, patrzą z tęsknotą w niebo i marzą o tym, żeby polecieć wysoko do góry, a potem spaść z impetem prosto na głowy cholernych, panoszących się wszędzie misiów. Pomóż zwierzakom osiągnąć spokój w lesie, a przy okazji zapewnij sobie bombową zabawę!",
			"Specjalnie dla Was Święty Mikołaj przygotował niespodziankę i obiecał, że NIE BĘDZIE PREZENTÓW, dopóki mu nie pomożesz! Fajnie, co? Nie dość, że sprzątanie pokoju, że mycie okien, trzepanie dywanów, świąteczne zakupy, pomoc w kuchni, dekorowanie choinki, to jeszcze trzeba pomóc Dziadowi... Co jest do zrobienia? Porządki w bombkach! Na pewno będzie kolorowo, będzie świątecznie i... no po prostu BOMBASTYCZNIE! Pobierz grę i zacznij Święta!",
			"To chyba Nil... albo Amazonka! Nie wiadomo, gdzie są jej źródła, bo nikt tam jeszcze nie dotarł. Rzeka patrolowana jest przez przyjaznych Indian w swoich kanoe, które nazywają dla niepoznaki Apache, Black Hawk, Schleswig-Holstein... No i jesteś Ty, w środku swojego samolotu turystycznego PZL MUCHA przypadkiem wyposażonego w szybkostrzelne działka. Z jakiego powodu się tu znajdujesz? Też nie wiadomo. Jedno jest pewne - u celu czeka odpowiedź na te i inne pytania!",
			"Rozbrzmiewają fanfary i siadasz na magicznym gorącym krześle. Przed Tobą 15 trudnych pytań w drodze do upragnionego miliona. Pomiędzy pytaniami dodatkowo kręcisz kołem fortuny i zdobywasz wspaniałe bonusy, lub - jak to w życiu bywa - tracisz wszystko. Na szczęście są też koła ratunkowe. Pobierz grę, wykaż się ponadprzeciętną wiedzą i zostań nowym mistrzem!",
			"Chcemy byście mieli kolorowo! Dlatego zamieniamy Diamenty w jeszcze bardziej mieniące się przesłodkimi kolorami... Cuksy! Świstak tylko zawijał, za to Ty możesz przebierać, układać, wybuchać i znikać błyszczące pozłotkami słodkości! Sam się zdziwisz ile kolorów ma wyświetlacz Twojego telefonu :) Nie zwlekaj - Cukierkowe Diamenty chcą właśnie Ciebie!",
			"Mega zabawa dla mega fanatyków budownictwa i architektury! Marzysz o ogromnych budowlach? Co noc śnisz o Dubaju? Zmierz się z wyzwaniami współczesnej inżynierii budowlanej. Stawiaj drapacze chmur, wieżowce, które zadziwią szejków Arabii Saudyjskiej. Buduj bez końca, buduj do samego nieba. Czy podołasz wyzwaniu? Przekonaj się, jaki będzie Twój najwyższy wieżowiec? Doskonała rozrywka na długie godziny gry!",
			"Zmasowany atak wrogich statków na bazy w pasie Aldebarana obrócił w proch nadzieje ludzkości na pokojowy kontakt z Obcymi. Mimo zmobilizowania wielkich sił, front z dnia na dzień przybliżał się do rodzimej Ziemi. Ostatnią naszą szansą jest prototypowy niszczyciel Arkanoid. Właśnie otrzymujesz powołanie. Wyciągnij z szafy mundur, do paska przyczep fazer i... uratuj ludzkość!",
			"Miś, Twój ukochany pluszak, ten który był z Tobą od dzieciństwa, najukochańsza maskotka... jest TORTUROWANY! Potrafisz sobie to wyobrazić? Serce owija się żalem na samą myśl. Przestępcy żądają wydania haseł. Tajnych słów. Musisz je odgadnąć, inaczej z misiem będzie kiepsko. Daj z siebie wszystko! Składaj literki, zdobywaj trofea i uratuj swojego pluszaka!",
			"Owady to groźny wróg. Przenoszą choroby, zagrażają ludzkiemu zdrowiu, a nawet życiu! Chcesz temu zaradzić? Właśnie nadarza się świetna okazja - jest wakat na stanowisku Naczelnego Dezynsekatora Kraju! Stań do tej nierównej walki, na początku wyposażonym tylko w swój zabójczy palec i powstrzymaj nalot szarańczy (i nie tylko!). Czas na ostateczną rozprawę z insektami!",
			"Najbardziej wymagający klienci na świecie, a na dodatek najwyżej postawiony właściciel. Poznaj Rajski Hotel, który właśnie bierzesz w ajencje. Oczywiście jest zrujnowany. Oczywiście nikt nie kwapi się do pracy. Na początku poczujesz się jak Herkules w Stajni Augiasza, ale z każdą chwilą może być tylko lepiej! Pokaż, że polska szkoła hotelarska jest najlepsza!",
			"W tym teleturnieju dobitnie widać trafność przysłowia, że fortuna kołem się toczy. Zakręć tarczą, wylosuj kwotę o którą będziesz grać, albo w jednej chwili strać kolejkę lub co gorsza - zostań bankrutem. A potem już tylko wybierasz literki i zgadujesz hasło z jednej z wielu kategorii. Zabawa na wieczory, poranki, lunche i nudne chwile w pracy czy szkole. Zapraszamy!",
			"Każdy ma od czasu do czasu walnąć kogoś w łeb. Ale tak porządnie, bez ceregieli. Najlepiej młotkiem. I tutaj zjawiamy się my, podajemy Ci pomocną dłoń, w tenże młotek wyposażoną. Daj upust swoim emocjom zupełnie bezkarnie! Trafiaj we wszystko co wyskoczy z dziury, kolekcjonuj młotki, zbieraj medale, serduszka, kasę i po prostu dobrze się baw. Twoje motto na dziś: Trzepnij go - NIECH GINIE!",
			"Ponad SZEŚĆ TYSIĘCY ZŁ za uncję! Tak się przedstawia obecnie cena złota na rynkach. Chyba warto go trochę poszukać? W Magicznym Totemie na każdej planszy stoi złoty posążek - tytułowy Totem. Musisz go tylko zdobyć - ostrożnie, pomalutku usuwając niepotrzebne elementy z planszy. Pobierz za darmo Magiczny Totem, a jeszcze dziś wieczór będziesz OBRZYDLIWIE BOGATY...",
			"Każdy dorosły i większość dzieci zna doskonale tę zasadę: jaja trzeba chronić. Szczególnie jeśli są one smocze. Niestety same smoki nie znają zasad (żadnych!) i musisz im nieco pomóc. W magicznej krainie pełnej potworów - fanów jajecznicy, znajduje się smocze gniazdo. Tylko dzięki Tobie ród smoków przetrwać może. Do roboty, medal Greenpeace za uratowanie gatunku czeka!",
			"Kto nie skacze ten z policji. Złoty doskonale znał tę zasadę, więc dlaczego nie skoczył? Tego nie wie nikt, nawet on sam. I mleko się rozlało, infamia poszła po dzielni. Na szczęście każdy dostaje 2 szansę. Ziomy postanowiły: jeśli Złoty pokaże, że naprawdę chce skakać, to odzyska szacunek. Chłopak ma cykora, na pakerni opuszczał dzień nóg. Ale od czego przyjaciele! Pomóż mu, tu i teraz! Skaczcie dopóki honor nie będzie odzyskany! No to hop!",
			"Już teraz możemy powiedzieć to wprost - najwspanialsza gra roku 2011! Dajemy Ci coś, czego nie potrafi zapewnić rzekomo potężna ewolucja, dajemy Ci coś o czym każdy śni po nocach - zamieniamy Cię w CZOŁG! Pobierz grę, wystaw lufę, zakasaj gąsienice i rusz do wspaniałej walki pancernej o losy Europy i świata.",
			"Być może nikt Ci tego nie powiedział, ale tak jest: ta walka trwa już od stuleci i nie chce się zakończyć. Roślinki każdego dnia muszą bronić się przed głupimi duchami. Główny strateg Zielonych, czyli kaktus Kakto, jest zmęczony walką i szuka następcy. Zostań nim! Może Tobie uda się zakończyć wojnę, wypędzić duchy z krainy roślinek, zaprowadzić porządek, spokój i harmonię oraz sprawić, że pomidory znów będą smakować jak dawniej!",
			"Kilka lat pilnych studiów nad materią i możemy to wreszcie ogłosić z pełną odpowiedzialnością: z literek powstają słowa! Jeśli nam nie dowierzasz, jest prosty sposób by przekonać się o tym na własne oczy - zagrać w Wykreślankę. Odnajduj słowa ukryte na planszy z literami, od lewej do prawej, z góry na dół, z ukosa lewego na ukos prawy, na wszystkie sposoby!",
			"Najlepszy internista w kraju? Oczywiście Dr Pacman. Jaki jest jego sekret? Otóż posiada specjalną maszynę do zmniejszania samego siebie do rozmiaru niemalże bakterii. Tak pomniejszony osobiście udaje się do organizmu pacjenta by wybić wszystkie zarazki. Zobacz jakie to proste i fajne: wciel się w rolę Dr Pacmana i ratuj życie swoim pacjentom :)",
			"Diamonds are men's best friends - w wolnym tłumaczeniu oznacza to: Człowieku ratuj się! Nigdy już nie przestaniesz grać! Diamenty to rozrywka ostateczna, prosta i niegłupia zarazem. Na czym to polega? Na tym do czego tak nie mogła zagonić Cie mama - układaniu! Tylko tyle i aż tyle! Przygotowaliśmy dla Ciebie dwa typy rozgrywki - normalny i... nienormalny czyli czasowy. Jeśli chcesz poznać je lepiej - zagraj!",
			"Co robić by dziewczęta smukłe i godziwie obdarzone przez naturę częściej patrzyły na Ciebie przychylnym wzrokiem? Odstaw kaszlaka na śmietnik (najlepiej po zmroku) i kopsnij się na wózek marzeń. Od dzisiaj tuning to Twoje drugie imię, a pierwsze - LANS! Niech producenci aluminium liżą Ci stopy, a fabryka laminatu stanie pod Twoim domem. Stwórz taką furkę by Colin błagał Cię o kluczyki. Zostań władcą szos, pogromcą zakrętów i postrachem serpentyn! Oprócz tej gry NIC więcej do życia Ci nie potrzeba! Cały świat motoryzacji zamknęliśmy w tej jednej aplikacji!",
			"Na samą myśl o pysznym burgerku z podwójnym bekonem, serem, rukolą i dodatkowym sosem leci Ci ślinka? Nic z tego, dzisiaj stajesz po drugiej stronie lady! Zobacz jak niełatwo jest zapanować nad coraz bardziej skomplikowanymi zamówieniami i wybrzydzającą klientelą. Spróbuj swoich sił na rynku gastronomii fast food, a żadne zajęcie nie będzie Ci straszne :)",
			"[Uwaga! Aplikacja zawiera treści odpowiednie wyłącznie dla osób pełnoletnich.] Komponowanie drinków - to nie zawód, też nie profesja. To prawie magia. Zostań współczesnym alchemikiem i posiądź tajemną wiedzę o idealnych napojach wyskokowych. Zadowalaj najbardziej wyszukane podniebienia, twórz nowe smaki, baw się zapachami, kolorami i aromatami najdroższych trunków świata. To wszystko dostępne na Twoją komórkę, bez najmniejszego ryzyka kaca :)",
			"Twoim marzeniem jest mieć własną restaurację? Brawo, 90% ludzi marzy właśnie o tym samym. Pozostałe 10% prowadzi już własne knajpy. Myślisz, że to łatwa fucha? Że w razie jakby co przyjedzie Magda i zrobi rewoltę? Przekonaj się czy dasz radę wytrzymać chociażby dzień w ekstremalnych warunkach. Przed Tobą upadająca przydrożna oberża, której jedyną nadzieją jesteś TY!",
			"Zaskakujący niczym Hiszpańska Inkwizycja, zachwycający jak zachód Słońca w Baden Baden, wciągający jak bagna na Florydzie - taki właśnie jest nasz Pasjans PRO. Daj się porwać mnogości opcji, poznaj nasze liczne ułatwienia i last but not least - zbieraj kredyty by zmieniać do woli swoje karty i chwalić się przed znajomymi. Karty czekają, gdzie jesteś?",
			"Proste jest najlepsze, to fakt powszechnie znany. A ta gra prostsza już być nie może: klikaj zawsze w jeden rodzaj koloru (ciemniejszy lub jaśniejszy, zależy od tego jak aplikacja Ci każe) i zdobywaj wyżyny punktowe. Uwaga - ta pozornie bezrefleksyjna zabawa potrafi uzależnić na długie godziny. Musisz tego spróbować!",
			"Odyn nie jest zadowolony. Hmm, właściwie to jest wściekły. Chce zeskoczyć na Ziemię i dać komuś w pysk. Trzymamy go resztkami sił! Napracował się chłopak, a tu taki klops. Nikt w niego już nie wierzy! Czy da się jakoś powstrzymać porywczego Wikinga przed totalną rozpierduchą? Ano właśnie jest pewien sposób. Runy! Dobrze ułożone magiczne znaki to jak tabletka Prozacu lecąca prosto do zapijaczonej nordyckiej gęby. To co, ratujemy świat przed gniewem Odyna?",
			"Twój najlepszy przyjaciel powrócił! Wygłodniały, zabiedzony, ale wciąż z tym samym błyskiem w oku. Pyton. Super Wąż. Jest tu i znowu chce się bawić. Chce zajadać jabłka, biegać... sorry - sssunąć po ogrodzie, wyginać się na lewo i prawo. Przygarnij Pytona zupełnie za darmo. Zostaw wszystkie nudne zajęcia i oddaj się prokrastynacji! (łac.: zabawa wężem)",
			"Dziewczyny, to gra specjalnie dla nas! Przygarnij na komórkę swoją własną Miss, a potem towarzysz jej na każdym kroku życia - karm, chodź razem z nią na zakupy, szukaj pracy, doskonal umiejętności i wykonuj rozmaite zadania, dzięki którym Twoja Miss będzie lepsza! NOWOŚĆ! W najnowszej wersji gry możesz zagrać w sieci. Sprawdź jak wyglądają inne MISSki, wygrywaj konkursy piękności!",
			"Być może nikt Ci tego nie powiedział, ale tak jest: ta walka trwa już od stuleci i nie chce się zakończyć. Roślinki każdego dnia muszą bronić się przed głupimi robalami. Główny strateg Zielonych, czyli kaktus Kakto, jest zmęczony walką i szuka następcy. Zostań nim! Może Tobie uda się zakończyć wojnę, wypędzić robale z krainy roślinek, zaprowadzić porządek, spokój i harmonię oraz sprawić, że pomidory znów będą smakować jak dawniej!",
			"Żywa woda ma naprawdę niesamowite możliwości, postawi na nogi Twojego skostniałego Androida. Zobacz jak może zmienić się Twój telefon - jak za dotknięciem czarodziejskiej różdżki ekran rozbłyśnie się feerią barw i zacznie przyjemnie falować z każdym dotykiem, a od czasu do czasu spadną nań krople deszczu! Tylko z naszą aplikacją Twoje tapety zyskają nie trzeci, a czwarty wymiar - staną się cudownie animowane!",
			"Wejdź w kolorowy świat mody, pełen blichtru, błysku fleszów i sławy. Od dzisiaj wszystko Twoje marzenia ciuchowe mogą się spełnić jak za dotknięciem czarodziejskiej różdżki! Możesz tworzyć dowolną ilość wyśnionych kreacji, na tysiące sposobów modyfikować każdą część ubioru, tworzyć dowolne makijaże, zmieniać opaleniznę modelek... A to dopiero początek! Wystawiaj swoje kreacje do rywalizacji z innymi kreatorkami, sprzedawaj swoje ciuchy i zarabiaj na tym kasę, rozmawiaj z graczami oraz zdobywaj TROFEA! Możliwości gry są praktycznie nieograniczone, więc już teraz rozpocznij swoją wielką przygodę z modą, a kto wie, może to właśnie Ty zostaniesz największą kreatorką mody XXI wieku?",
			"Jeśli masz coś pilnego do zrobienia to odłóż to na nie-wiadomo-kiedy, bo jest ważna gra do ukończenia :) Trzeba ułożyć klocek numer 2048, a nie jest to wcale takie proste! Przesuwaj klocki po planszy i łącz elementy tego samego rodzaju, aż osiągniesz upragniony cel. Najlepsza łamigłówka tej dekady jest dostępna na Twój telefon. Wyśmienita zabawa w zasięgu ręki.",
			"Wojownicy z Ulicy to gra oficjalnie zatwierdzona przez Ministerstwo Reedukacji jako najlepszy wentyl bezpieczeństwa. Gdy dostajesz szału bo nauczyciel, bo mama, bo kanar, bo kelner, bo cokolwiek - daj upust swoim emocjom w grze! Stwórz postać podobną do siebie, wyjdź na ulicę i zacznij naparzać innych. Ustawki nigdy nie były tak łatwe! Twój cel to wychować wojownika niezwyciężonego, przed którym drżą pylony Mostu Siekierkowskiego i silosy Zakładów Petrochemii Płock. Więc co? Koniec tej gadki, czas zakasać rękawy i obić komuś... przekonać kogoś do swoich racji!",
			"Akwarium w Twoim telefonie! Gratulacje! Właśnie w spadku otrzymujesz niewielki staw, gdzie będziesz hodować rybki. To świetna zabawa - opiekuj się rybami, karm, urządzaj dla nich dno, a w wolnych chwilach - wędkuj :)",
			"Wspaniały magiczny staw czeka na Twoje rozkazy. Tu wszystko możesz wyczarować, zaczarować, a na pewno nic nie może Cię ROZczarować! Pobierz grę i zobacz, że magia istnieje naprawdę. Tylko od Ciebie zależy jaki świat stworzysz. Ty tu czarujesz :)",
			"Zabaw się z Piardofonem! Dzięki naszej aplikacji zrobisz znajomym wspaniałe psikusy! Żarty, nie bedą może wyszukane ale za to śmieszne! A o to przecież chodzi! Piardofon wspaniale pierdzi, beka a czasem puści nawet pawia! Może to zrobić z ukrycia! Wystarczy, że ustawisz czas po jakim odtworzy wybrany dźwięk! Wystarczy teraz położyć telefon i czekać na efekty! NOWOŚĆ! Wprowadziliśmy możliwość wysyłania pierdzących MMSów! Aby wysłać komuś wybranego piarda, po prostu podaj jego numer! Będzie w szoku!",
			"Pobierz ZA DARMO detektor, który odmieni Twoją komórkę i Twoje życie. SuperDetektor to aplikacja dostępna do tej pory tylko agencjom wywiadowczym. Po raz pierwszy w historii udostępniona cywilom. Wyposażymy Cię w: Wykrywacz kłamstw, Alkomat, Miernik Smrodu, Skaner Zjawisk Paranormalnych, Analizator oddechu, Tester MIŁOŚCI, Daktyloskop oraz... SEKS-Test! Aż osiem samodzielnych aplikacji w jednej. I to za darmo! Szaleństwo! Ściągnij SuperDetektor, zdobywaj bezkarnie poufne informacje. Szybko, nim zrobią to Twoi znajomi!!!",
			"Upływa szybko życie, za dzień, za rok, za chwilę... No właśnie, kiedy dokładnie? Chyba każdy chciałby poznać tę najważniejszą (a niewątpliwie ostatnią) datę w swoim życiu. Czy trzeba iść do wróżki? A może do jasnowidza? Nic z tych rzeczy! Wypełnij ten wyjątkowy TEST ŚMIERCI. Nie ma obecnie lepszej metody by poznać odpowiedź na pytanie ile czasu Ci jeszcze zostało. Odpowiedz na kilkanaście specjalistycznych pytań i poznaj prawdę o SOBIE. Ona tu jest, musisz ją tylko odsłonić... Twoja DATA ŚMIERCI.",
			"Oddajemy w Twoje ręce potężne narzędzie oznaczające definitywny koniec Twoich bolączek z językiem polskim. Dzięki MobiŚciądze będziesz mieć więcej czasu dla siebie. Aplikacja zapewnia Ci kompleksową wiedzę nie tylko z zakresu obowiązkowych książek (streszczenia!), ale również ich autorów (biografie), epok i motywów literackich. Pozostaje nam życzyć Ci samych pozytywnych ocen, oczywiście zdobytych dzięki MobiŚciądze!",
			"Zdrada to poważna sprawa, więc lepiej nie pozostawiać jej domysłom i poszlakom. Lepiej poradzić się specjalisty. Tak się przypadkowo składa, że mieliśmy doskonałego specjalistę od zdrady. Już nie mamy, bo zaszyliśmy go w specjalnej aplikacji. Pobierz ją teraz, za darmo, a specjalista przy pomocy zestawu specjalistycznych pytań bezbłędnie sprawdzi czy Twój partner to... ZDRAJCA!",
			"Rentgen w Twoim telefonie! Chcesz zabłysnąć w towarzystwie?! Już teraz pobierz za DARMO swoją komórkę w Rentgen! Prześwietlaj swoich znajomych! Bedą wprost zszokowani! Dodaliśmy nowe super zdjęcia! Śruby w kolanie, pęknięte kości, czipy w głowie i wiele więcej! Sprawdź teraz, wspaniała zabawa i ubaw gwarantowane!",
			"Nareszcie koniec rozterek! Koniec z nieprzespanymi nocami, koniec z nadkwasotą, już dość! Nie musisz nigdy więcej zastanawiać się jaki prezent wybrać bliskim. Prezentofon to aplikacja wyposażona niemalże w sztuczną inteligencję, która za pomocą skomplikowanych równań zaproponuje idealnie skrojony prezent dla wybranej przez Ciebie osoby. Odpowiedz na kilka pytań dotyczących tego, kogo chcesz obdarować, a po chwili otrzymasz szczegółową propozycję.",
			"Dżambo! (afr.: cześć!) Jestem Twoją wuwuzelą. Przyjechałam prosto z RPA do braci z Polska. Będę służyć Ci dzień i noc, będę dawać jedyne niepowtarzalne wuwuzelowe dźwięki, najgłośniejsze na świecie! Noś mnie zawsze ze sobą, dmuchaj we mnie na meczach, urodzinach, stypach, w chwilach uniesień towarzyskich, albo po prostu zawsze!",
		};

		//**********************************************************************
		// CODES
		//**********************************************************************
		
		codes = new String[]{
			"FARMA",
			"OWOC",
			"WYSPA",
			"GUMISIE",
			"PILKA",
			"PUNKT",
			"ATAK",
			"BOMBKI",
			"RZEKA",
			"IQ",
			"CUKSY",
			"WIEZA",
			"ARKANOID",
			"WISIELEC",
			"INWAZJA",
			"RAJSKIHOTEL",
			"FORTUNA",
			"TRZEP",
			"TOTEM",
			"SMOKI",
			"SKOK",
			"WOJNA",
			"DUCHY",
			"SLOWO",
			"PACMAN",
			"DIAMENT",
			"FURA",
			"BURGER",
			"BAR",
			"KUCHNIA",
			"PASJANS",
			"WCIEMNO",
			"RUNY",
			"PYTON",
			"MISS",
			"ROBALE",
			"WODA",
			"MODA",
			"CWIERC",
			"WALKA",
			"RYBKA",
			"RMAGICZNA",
			"PIARD",
			"SUPER",
			"SMIERC",
			"BRYK",
			"ZDRADA",
			"RTG",
			"PREZENT",
			"WUWU",
		};

		//**********************************************************************
		// IMAGES
		//**********************************************************************
		imageKeys = new String[]{
			"as50",
			"as20",
			"as26",
			"as43",
			"as46",
			"as32",
			"as21",
			"as25",
			"as23",
			"as37",
			"as28",
			"as45",
			"as31",
			"as40",
			"as34",
			"as39",
			"as48",
			"as30",
			"as16",
			"as27",
			"as38",
			"as15",
			"as18",
			"as47",
			"as41",
			"as06",
			"as05",
			"as49",
			"as33",
			"as44",
			"as29",
			"as42",
			"as36",
			"as17",
			"as00",
			"as24",
			"as22",
			"as10",
			"as35",
			"as09",
			"as03",
			"as14",
			"as01",
			"as08",
			"as11",
			"as13",
			"as12",
			"as02",
			"as19",
			"as07",
		};


		content = host.content;

		font = content.mainFont;
		smallFont = font.tinted(0);
		
		orderMode = false;
		// -1 means no row is selected: the first key move then picks a visible row, and paint
		// highlights nothing.
		selectedIndex = -1;
		
		// The bar is one and a half font heights, and buttonTextOffset puts a quarter height above
		// the label, which centres it. A font 32 px high gives a 48 px bar and an 8 px inset.
		buttonHeight = font.height * 3 / 2;
		buttonTextOffset = font.height / 4;
		buttonBarY = height - buttonHeight;
		// Keeps the 50 px title bar out of the viewport, so 50 + listBottom lands exactly on
		// buttonBarY.
		listBottom = buttonBarY - 50;
		// Each row is 120 px; hit testing, selection, clampScroll and drawing all use the same
		// constant.
		listContentHeight = titles.length * 120;
		// The preview text starts at y 170, 120 px below the list top, so its visible height is
		// listBottom - 120 and it also ends at buttonBarY (170 + listBottom - 120 = 50 +
		// listBottom).
		minPreviewScroll = listBottom - 120;
		backTextWidth = font.measureWidth("Wróć");
		backButtonX = backTextWidth + 20;
		orderTextWidth = font.measureWidth("Zamów");
		orderButtonX = orderTextWidth + 20;
		popupButtonWidth = smallFont.measureWidth("Zamów za DARMO!");
		popupTextY = (96 - smallFont.height) / 2;
		// The box runs from x 132 to width - 12, so a 480 px wide screen gives a 336 px box;
		// popupTextX centres popupButtonWidth inside it.
		popupWidth = width - 24 - 120;
		popupTextX = (popupWidth - popupButtonWidth) / 2;
		
		// initialize icons
		this.icons = new Sprite[this.imageKeys.length];
		// Loaded once here, so paint only draws; icon i belongs to row i.
		for (int i = 0; i < this.imageKeys.length; i++) {
			this.icons[i] = PacmanGame.loadImage(this.imageKeys[i]);
		}
	}
	
//**********************************************************************
// PRIVATE METHODS
//**********************************************************************
	private boolean handleButtonTouch(final int action, final int x, final int y, final boolean isBackButton, final int buttonWidth){
		// Follows one bottom-bar button through a touch sequence that started on it and reports a
		// tap. The hit area is recomputed for every event with 30 px of slack above the bar and
		// beside the button, wider than the 15 px used when the press began, so a small drift
		// keeps the button held. Returns true only for a release (action 2) inside the area.
		boolean clicked = false;
		// Previous held state, used to tell whether this event changes what paint draws.
		boolean button = isBackButton ? this.backPressed : this.orderPressed;
		boolean newButton;
		
	     // test whether the user is pressing the button
		if(isBackButton){
			// Back button region at the right edge: with buttonWidth 100 on a 480 px screen, x >=
			// 350 qualifies.
			newButton = y >= (this.buttonBarY - 30) && x >= (this.width - (buttonWidth + 30));
		}
		else{
			// Order button region at the left edge: x below buttonWidth + 30.
			newButton = y >= (this.buttonBarY - 30) && x < buttonWidth + 30;
		}
		
		// test if there's a status change
	    if(action == 1){
	    	// A move assigns a new dirtyToken only when the held look flips, for example when the
	    	// finger slides off the button.
	    	if(button != newButton){
	    		this.dirtyToken = new Object();
	    	}
	    }
	    else if(action == 2){
	    	
	    	// reset touch status
	    	this.touchState = 0;
	    	
	    	// Any release ends the gesture. Only a release inside counts as a click, and the held
	    	// flag is then cleared so the button is drawn released.
	    	if(newButton){
	    		this.dirtyToken = new Object();
	    		clicked = true;
	    		
	    		// reset status
	    		newButton = false;
	    	}
	    }
	    
	    // update status
	    if(isBackButton){
	    	this.backPressed = newButton;
	    }
	    else{
	    	this.orderPressed = newButton;
	    }
	        
	    return clicked;
	}
	
	
	private void clampScroll(){
		// Screen y of the selected row's top: rows start at y 50 and shift up by scrollOffset.
		// selectedIndex must be 0 or more here.
		int y = -this.scrollOffset + this.selectedIndex * 120 + 50;
		// Row above the viewport: lower scrollOffset until the row top sits at y 50.
		if(y < 50){
			this.scrollOffset -= 50 - y;
		}
		// Row reaching the button bar: raise scrollOffset so the row ends at buttonBarY. With
		// scrollOffset 0, index 5 and buttonBarY 700, y is 650 and 650 + 120 - 700 = 70, so
		// scrollOffset becomes 70 and the row spans 580 to 700.
		if(y + 120 >= this.buttonBarY){
			this.scrollOffset += y + 120 - this.buttonBarY;
		}
	}

	
	private void toggleOrderPopup(){
		
		// reset scroll status
		synchronized(this.lock){
			// Each switch, in either direction, starts the preview text at its top.
			this.previewScroll = 0;
		}
		
		// show order popup
		if(!this.orderMode){
			// The text block is rebuilt for the current selection each time the detail view opens.
			// It sits at x 12, y 170, is width - 24 wide, and ends with the order call to action.
			this.previewView = new TextBlock(this.host, 12, 170, this.width - 24, this.descriptions[this.selectedIndex] + "\n\nZamów za DARMO!\n", this.content.descriptionFont);
			// Set after previewView is assigned, because paint, onKey and onPointer read
			// previewView whenever orderMode is true.
			this.orderMode = true;
		}
		else{
			this.orderMode = false;
		}
	}
	
	
	private void showOrderDialog(){
		// Menu id 1 identifies this dialog in onMessage, whose option indices 0, 1 and 2 map to
		// these three entries in order. Storing the menu in dialog lets onMessage read the choice.
		this.host.show(
				this.dialog = OptionMenu.createTitled(
					this.host, 
					1, 
					"Zamów sobie albo sprezentuj komuś, za DARMO!", 
					new String[]{
						"Zamów sobie",
						"Wyślij prezent",
						"Innym razem"
				}));
	}

//**********************************************************************
// PUBLIC METHODS
// extends: Component
//**********************************************************************
	
	@Override
	public final void onEvent(final Command c) {
		// Records whether a dialog was set when the event arrived. If so, show is called
		// again after the dialog is hidden.
		final boolean postAction = this.dialog != AppContext.NONE;
		this.host.dismiss();
		// okCommand confirms the phone prompt; any other command cancels the gift.
		if (c == this.host.okCommand) {
			this.phoneNumber = this.host.phoneField.text.trim();
			// A valid number without a leading '+' gets the +48 country prefix; one typed with '+'
			// is used as it is.
			if (ContentService.isPhoneNumber(this.phoneNumber)) {
				 if (this.phoneNumber.charAt(0) != '+') {
					this.phoneNumber = "+48" + this.phoneNumber;
				 }
				// The gift request payload is the number, a colon, then the same
				// ANDRORDER#<code>#PACMAN form as a personal order with the content service's
				// extension. The last argument is the retry prompt. phoneNumber stays set so
				// setFocus reports the outcome as a gift.
				this.content.beginAltDownload("Wysyłam prezent...", "" + (730838369 - ContentService.keyBase) / ContentService.keyDivisor, this.phoneNumber + ":ANDRORDER#" + this.codes[selectedIndex] +"#PACMAN" + this.content.extensionDot, "Nie udało się, spróbować jeszcze raz?");
				this.dialog = AppContext.CONSUMED;
			} 
			else {
				// Invalid input opens menu 2. onMessage case 2 then shows the prompt again, filled
				// with phoneNumber, which still holds the text just typed.
				this.dialog = OptionMenu.createTitled(this.host, 2, "Podaj poprawny, 9-cio cyfrowy, numer telefonu (ewentualnie poprzedzony +48)", OptionMenu.okOnly);
			}
		} 
		else {
			// Cleared so a later setFocus words its message as a personal order.
			this.phoneNumber = null;
			this.dialog = AppContext.CONSUMED;
		}
		// The valid and cancel paths end with no dialog. In practice only the invalid-number menu
		// reaches show.
		if (this.dialog == AppContext.CONSUMED) {
			this.dialog = AppContext.NONE;
		} 
		else if (this.dialog != AppContext.NONE || postAction) {
			this.host.show(this.dialog);
		}
	}

	
	@Override
	public final void setFocus(final boolean hasIt) {
		// A non-null phoneNumber, left by onEvent after a gift attempt, selects the gift failure
		// text. hasIt picks success or failure in both branches, and the success text is the same
		// in both. Clearing the number keeps a later personal order from being reported as a gift.
		if (this.phoneNumber != null) {
			this.dialog = OptionMenu.createTitled(this.host, 3, hasIt ? "Udało się! Link do aplikacji zostanie niebawem dostarczony" : "Nie udało się wysłać prezentu :(", OptionMenu.okOnly);
			this.phoneNumber = null;
		} else {
			this.dialog = OptionMenu.createTitled(this.host, 3, hasIt ? "Udało się! Link do aplikacji zostanie niebawem dostarczony" : "Nie udało się zamówić :(", OptionMenu.okOnly);
		}
		// Both branches build menu 3, which onMessage closes with no further action.
		this.host.show(this.dialog);
	}

	
	@Override
	public final boolean onKey(final int action, final int code) {
		// Codes -1 and -2, for any action except 1, move: in the list they change the selection,
		// in the detail view they start an animated scroll.
		if ((code == -2 || code == -1) && action != 1) {

			if(!this.orderMode){
				
				// list mode
				// check if nothing was selected yet
				if(this.selectedIndex == -1){
					// With nothing selected, the first move picks a row near the edge it heads
					// toward. Code -2 takes the row under content y scrollOffset + 60, code -1 the
					// row under scrollOffset + listBottom - 60. With scrollOffset 0 and listBottom
					// 600, code -2 selects row 0 and code -1 selects row 540 / 120 = 4.
					final int base = this.scrollOffset + ((code == -2) 
						? 60 
						: (this.listBottom - 60));
					
					this.selectedIndex = base / 120;
				}
				else{
					final int diff = (code != -2 ? -1 : 1);
					// Code -2 moves to the next row and -1 to the previous one. titles.length is
					// added before the modulo so that stepping back from row 0 gives the last row
					// rather than a negative index: with n rows, (n + 0 - 1) % n = n - 1.
					this.selectedIndex = (this.titles.length + this.selectedIndex + diff) % this.titles.length;
				}
				
				// clamp scroll
				this.clampScroll();
				
				// update
				this.dirtyToken = new Object();
			}
			else{
				// game order mode
				
				// scroll content
				synchronized(this.lock){
					// A new animation starts only when none is running and there is room: code -1
					// with previewScroll below 0, or previewScroll still above its lower bound
					// minPreviewScroll - previewView.height. paint clamps every step, so a move
					// that would overshoot stops at the limit.
					if((this.animationEnd == 0) && ((code == -1 && this.previewScroll < 0) || (this.previewScroll > this.minPreviewScroll - this.previewView.height))){
						this.scrollForward = (code == -1);
						// The animation lasts 200 ms; paint measures progress against now.
						this.animationEnd = this.toLocalTime(this.host.engine.currentTime()) + 200;

						// update
						this.dirtyToken = new Object();
					}
				}
			}
		} else if ((code == -5 || code == -6) && action == 0) {

			// Select (-5 or -6) on press (action 0): in the list it opens the selected row, if
			// any; in the detail view it opens the order menu.
			if(!this.orderMode){
				// select game
				if(this.selectedIndex != -1){
					this.toggleOrderPopup();
					
					// update
					this.dirtyToken = new Object();
				}
			}
			else{
				// show order dialog
				this.showOrderDialog();
			}
		} 
		else if (code == -7 && action == 0) {
			
			// Code -7 in the list leaves this screen by setting host.mode to 0 and calling
			// switchScreen(3); in the detail view it returns to the list.
			if(!this.orderMode){
				// go back
				this.dirtyToken = new Object();
				this.host.mode = 0;
				this.content.switchScreen(3);
			}
			else{
				
				// close game preview
				this.toggleOrderPopup();
				
				// update
				this.dirtyToken = new Object();
			}
		}
		// Returns false for every key.
		return false;
	}

	
	@Override
	public final boolean onPointer(final int action, final int x, final int y) {
		if(!this.orderMode){
			
			// handle list input
			switch(this.touchState){
				// Back button held since the press: a release inside the area leaves the screen
				// the same way key -7 does.
				case 2:
					// back pressed
					
					if(this.handleButtonTouch(action, x, y, true, this.backButtonX)){
						// go back
						this.host.mode = 0;
						this.content.switchScreen(3);
					}
					break;				
					
				// List drag. It scrolls only when the content is taller than the viewport.
				case 3:	
					// list scroll
					
				    if((action == 1) && (this.listContentHeight > this.listBottom)){
				    	// A finger moving up by 30 px raises scrollOffset by 30, so the rows move
				    	// up with it. Every scrolling move also clears the selection.
				    	this.scrollOffset += this.touchStartY - y;
				    	this.touchStartY = y;
				    	
				    	// limit scroll
				    	if(this.scrollOffset < 0){
				    		this.scrollOffset = 0;
				    	}
				    	else{
				    		// Upper limit is content height minus viewport height: 6000 px of
				    		// content in a 650 px viewport caps scrollOffset at 5350. A negative
				    		// diff pulls scrollOffset back to that value.
				    		final int diff = -this.scrollOffset + this.listContentHeight - this.listBottom;
				    		if(diff < 0){
				    			this.scrollOffset += diff;
				    		}
				    	}
				    	
				    	// reset selection
				    	this.selectedIndex = -1;

				    	// update
				    	this.dirtyToken = new Object();
				    }
			        else if(action == 2){
			        	
			        	// reset touch state
			        	this.touchState = 0;
			        	
			        	// stop scrolling and select item
			        	if(this.selectedIndex != -1){
			        		// A release with the selection still set opens that entry. A scrolling
			        		// move has cleared it, so a drag ends without opening anything.
			        		this.toggleOrderPopup();
			        	}
			        	
			        	// update
			        	this.dirtyToken = new Object();
				    }
					break;
					
				default:
					// press on item or back button
					if(action == 0 && y >= 50){
						if(y < this.buttonBarY){
							// press on an item
							if(this.listContentHeight > this.listBottom || y < this.listContentHeight + 50){    
		        		
								// update
								this.dirtyToken = new Object();
								
						    	// Every press on the list starts a possible drag (state 3); the
						    	// release decides whether it was a tap.
						    	this.touchState = 3;
						    	this.touchStartY = y;
						    		
						    	// calculate selected entry
						    	final int base = this.scrollOffset + y - 50;
						    	// Row under the finger in content coordinates: scrollOffset 200
						    	// and y 290 give (200 + 240) / 120 = row 3.
						    	this.selectedIndex = base / 120;
						    		
						    	// clamp scroll
						    	this.clampScroll();
							}
						}
						else{
							// go back
							if(x >= this.width - (this.backButtonX + 15)){
								// update
								this.dirtyToken = new Object();
									 
								// A press in the button bar at or right of 15 px before the back
								// button's left edge holds the back button; case 2 handles the
								// release.
								this.touchState = 2;
								this.backPressed = true;
							}
						}
					}
					break;
			}
		}
		else{
			// handle game order input
			switch(this.touchState){
				// Order button held: a release inside opens the order menu.
				case 1:				
					// order pressed
					if(this.handleButtonTouch(action, x, y, false, this.orderButtonX)){
						// show order dialog
						this.showOrderDialog();
						
						// update
						this.dirtyToken = new Object();
					}
					break;	
				// Back button held: a release inside returns to the list.
				case 2:				
					// back pressed
					if(this.handleButtonTouch(action, x, y, true, this.backButtonX)){
						// close popup
						this.toggleOrderPopup();
						
						// update
						this.dirtyToken = new Object();
					}
					break;	
				case 5:
					// order box touch
			
					final boolean s = this.previewPressed;
			
					// The held region is looser than the press area (x >= 120 above the text): y
					// from 20 to 199 and x >= 90, so a drift near the box keeps it pressed.
					this.previewPressed = y >= 20 && y < 200 && x >= 90;
				
					if(action == 1){
						// check if touch status has changed
						if(s != this.previewPressed){
							this.dirtyToken = new Object();
						}
					}
				    else if(action == 2){	
				    	// reset touch state
				    	this.touchState = 0;
				    	
				    	// Released on the box: clear the highlight and open the order menu.
				    	if(this.previewPressed){
				    		this.previewPressed = false;

				    		// update
				    		this.dirtyToken = new Object();

				    		// show order dialog
				    		this.showOrderDialog();
				    	}
				    }
					break;
				case 4:
					// dragging content
					
				    if(action == 1){
				    	// Held under lock because paint's animation step also reads and writes
				    	// previewScroll.
				    	synchronized(this.lock){
				    		// previewScroll is 0 at the top of the text and negative further down,
				    		// so a finger moving up by 30 px subtracts 30.
				    		this.previewScroll -= this.touchStartY - y;
				    		this.touchStartY = y;
						    	
				    		// limit scroll
				    		if(this.previewScroll > 0){
				    			this.previewScroll = 0;
				    		}
				    		else{
				    			// Lower bound is minPreviewScroll - previewView.height: 900 px of
				    			// text in a 480 px area gives -420. A negative diff means
				    			// previewScroll went past it, and subtracting diff sets it exactly
				    			// to the bound.
				    			final int diff = this.previewScroll - (this.minPreviewScroll - this.previewView.height);
				    			if(diff < 0){
				    				this.previewScroll -= diff;
				    			}
				    		}
				    	}
						
				    	// update
				    	this.dirtyToken = new Object();
				    }
				    else if(action == 2){
				    	
				    	// reset touch state
				    	this.touchState = 0;
				    	
				    	// update
				    	this.dirtyToken = new Object();
				    }
					break;
				default:
					// press on item or button
					if(action == 0 && y >= 50){
						// A press between the title bar and the text block (y from 50 up to
						// previewView.y), at x >= 120, holds the order box.
						if(y < this.previewView.y){
							if(x >= 120){
								this.touchState = 5;
								this.previewPressed = true;
								
								// update
								this.dirtyToken = new Object();
							}
						}
						else if(y < this.buttonBarY){
							// The text becomes draggable only when it is taller than its visible
							// area.
							if(this.minPreviewScroll < this.previewView.height){
								// update
								this.dirtyToken = new Object();
								
								this.touchState = 4;
								this.touchStartY = y;
							}
						}
						else{
							// order button
							if(x < this.orderButtonX + 15){
								// Bar press: the left part up to orderButtonX + 15 holds the order
								// button and the right part holds back; the middle of the bar does
								// nothing.
								this.touchState = 1;
								this.orderPressed = true;
								
								// update
								this.dirtyToken = new Object();
							}
							// go back
							else if(x >= this.width - (this.backButtonX + 15)){
								// update
								this.dirtyToken = new Object();
								
								this.touchState = 2;
								this.backPressed = true;
							}
						}
					}
					break;
			}
		}
		// Returns false for every pointer event.
		return false;
	}

	
	@Override
	public final void onMessage(final Object event) {
		// Dispatches on the id of the dialog that was showing: 1 is the order menu, 2 the
		// invalid-number notice, 3 the result notice.
		switch (this.dialog.menuId) {
			case 1:
				// recommended game order
				switch (this.dialog.getSelectedIndex()) {
					case 0:
						// order game on personal phone
						this.content.beginAltDownload("Zamawiam...", "" + (730838369 - ContentService.keyBase) / ContentService.keyDivisor, "ANDRORDER#" + this.codes[selectedIndex] + "#PACMAN" + this.content.extensionDot, "Nie udało się, spróbować jeszcze raz?");
						this.dialog = AppContext.CONSUMED;
						break;
					case 1:
						// order game on other phone
						this.host.show(AppContext.NONE);
						this.content.showPhonePrompt();
						this.host.phoneField.text = this.phoneNumber;
						this.dialog = AppContext.CONSUMED;
						break;
					case 2:
						// cancel
						this.dialog = AppContext.NONE;
						break;
					default:
						this.dialog = AppContext.NONE;
						break;
				}
				break;
			case 2:
				// After the invalid-number notice, the prompt returns with the rejected text so it
				// can be corrected; its OK leads back to onEvent.
				this.host.show(AppContext.NONE);
				this.content.showPhonePrompt();
				this.host.phoneField.text = this.phoneNumber;
				this.dialog = AppContext.CONSUMED;
				break;
			case 3:
				this.dialog = AppContext.NONE;
				break;
			default:
				this.dialog = AppContext.NONE;
				break;
		}
		// CONSUMED ends the flow silently. Any other value, including NONE, is passed to
		// show.
		if (this.dialog == AppContext.CONSUMED) {
			this.dialog = AppContext.NONE;
		} 
		else {
			this.host.show(this.dialog);
		}
	}

	
	@Override
	public final boolean paint() {
		boolean stateChanged = false;
		// Draws only when dirty; otherwise it returns false straight away.
		if (this.dirty) {
			// Read once into a local so a change from an input handler during the frame cannot mix
			// list and detail drawing.
			final boolean orderMode = this.orderMode;
			
			// reset canvas
			this.canvas.setColor(0x000000);
			this.canvas.fillRect(0, 0, width, height);
			
			// paint main title
			this.canvas.setColor(0x2e2e2e);
			this.canvas.fillRect(0, 0, this.width, 50);
			// Title centred in the 50 px bar: x is width / 2 and y is (50 - font height) / 2.
			this.font.drawText(this.canvas, orderMode ? this.titles[this.selectedIndex] : "Super gierki!", this.width >> 1, (50 - this.font.height) >> 1, 2);
			
			this.pushState();
			if(!orderMode){

				// List area clipped from y 50 to buttonBarY (50 + listBottom).
				this.canvas.clipRect(0, 50, width, this.listBottom);
				
				// scrollOffset and selectedIndex are copied once, so the whole frame uses one
				// consistent pair.
				int offset =  this.scrollOffset;
				int selIndex = this.selectedIndex;
				int y = -offset + 50;
				
				for(int i = 0; i < this.titles.length; i++){

					// Only rows that overlap the area between the title bar and the button bar are
					// drawn, but y still advances for every row.
					if(y + 120 >= 50 && y < this.buttonBarY){
						
						// draw background
						this.canvas.setColor((selIndex == i) ? 0xaaaaaa : 0xdddddd);
						// Each 120 px row has a 2 px light top edge, a 116 px fill (darker for the
						// selected row) and a 2 px dark bottom edge.
						this.canvas.fillRect(0, y + 2, this.width, 116);
						
						// draw top decoration
						this.canvas.setColor(0xffffff);
						this.canvas.fillRect(0, y, this.width, 2);
						
						// draw bottom decoration
						this.canvas.setColor(0x777777);
						this.canvas.fillRect(0, y + 120 - 2, this.width, 2);
						
						// draw image

						if(this.icons[i] != null){
							// Icon inset 12 px from the row's top-left corner; the title text
							// starts at x 120, to its right.
							this.canvas.drawImage(this.icons[i], 12, y + 12, 20);
						}								
						
						// draw text
						this.smallFont.drawText(this.canvas, this.titles[i], 120, y + ((120 - this.smallFont.height) >> 1), 0);
					}
					
					y += 120;
				}
				
				// draw scroll indicator
				if(this.listContentHeight > this.listBottom){
					// Scroll bar at x width - 8, drawn only when the content overflows; it is
					// brighter while a list drag (state 3) is active.
					ContentService.drawScrollBar(this.canvas, this.listContentHeight, this.listBottom, offset, this.width - 8, 50, 0xff555555, (this.touchState == 3) ? 0xeeeeee : 0xaaaaaa);
				}
				
				this.restoreState();
				
				// draw buttons
				this.canvas.clipRect(0, this.buttonBarY, this.width, this.buttonHeight);

				this.canvas.setColor(0x2e2e2e);
				this.canvas.fillRect(0, this.buttonBarY, this.width, this.buttonHeight);
				
				// Translating by width - backButtonX lets the back button be drawn at x 0 yet end
				// flush with the right edge; the matching translate below undoes it.
				this.canvas.translate(this.width - this.backButtonX, 0);
				
				// Pressed look while onPointer holds backPressed.
				this.canvas.setColor(this.backPressed ? 0x757575 : 0);
				this.canvas.fillRect(0, this.buttonBarY, this.backButtonX, this.buttonHeight);
				this.font.drawText(this.canvas, "Wróć", 10, this.buttonBarY + this.buttonTextOffset, 0);

				this.canvas.translate(-(this.width - this.backButtonX), 0);
			}
			else{

				// clear preview area
				this.canvas.clipRect(0, 50, width, listBottom);
				
				// Clears the area below the title bar before the detail view is drawn.
				this.canvas.setColor(0x000000);
				this.canvas.fillRect(0, 50, this.width, listBottom);
				
				// draw image

				if(this.icons[this.selectedIndex] != null){
					// The selected game's icon at the top left, as in its list row.
					this.canvas.drawImage(this.icons[this.selectedIndex], 12, 50 + 12, 20);
				}
				
				// Order box to the right of the icon, highlighted while held.
				this.canvas.setColor(this.previewPressed ? 0xaaaaaa : 0xdddddd);
				this.canvas.fillRect(120 + 12, 50 + 12, this.popupWidth, 96);
				this.smallFont.drawText(this.canvas, "Zamów za DARMO!", this.popupTextX + (120 + 12), this.popupTextY + (50 + 12), 0);
				
				// Read once into a local because previewView is volatile and toggleOrderPopup
				// replaces it.
				TextBlock preview = this.previewView;
				int offset;
				// render animation
				synchronized(this.lock){
					if(this.animationEnd != 0){
						// While running, the fraction done is (200 - (animationEnd - now)) /
						// 200. Fifty ms in, that gives 100 * 50 / 200 = 25 px. Multiplying before
						// dividing keeps integer precision. After animationEnd the full 100 px
						// step is applied, clamped, and stored in previewScroll.
						if(this.now > this.animationEnd){
							// last step of the animation
							offset = this.previewScroll + ((this.scrollForward) ? 100 : -100);
							if (offset < this.minPreviewScroll - preview.height){
					    		offset = this.minPreviewScroll - preview.height;
					    	}
					    	if (offset > 0){ 
					    		offset = 0;
					    	}
				    		
				    		// animation finished
				    		this.animationEnd = 0;
				    		this.previewScroll = offset;
			    		}
						else{
				    		// still animating
				    		offset = this.previewScroll + ((this.scrollForward) ? 100 : -100) * (int)(200 - this.animationEnd + this.now) / 200;
				    		if(offset < this.minPreviewScroll - preview.height){
				    			// On hitting a limit, the clamped value is stored and
				    			// animationEnd is set to now. The next frame then takes the
				    			// finishing branch.
				    			offset = this.previewScroll = this.minPreviewScroll - preview.height;
				    			// end the animation on the next frame
				    			this.animationEnd = this.now;
		    				}
				    		else if(offset > 0){
				    			this.previewScroll = 0;
				    			// end the animation on the next frame
				    			this.animationEnd = this.now;
				    			offset = 0;
				    		}
				    		// Set only on frames in the middle of an animation, and returned to
				    		// the caller.
				    		stateChanged = true;
				    	}
					}
					else{
						// No animation: draw at the stored scroll position.
						offset = this.previewScroll;
					}
				}
				
				// paint text and scroll indicator
				this.restoreState();
				// Text viewport from y 170 with height minPreviewScroll, ending at buttonBarY. A
				// negative offset moves the text up.
				this.canvas.clipRect(0, preview.y, this.width, this.minPreviewScroll);
				canvas.translate(0,offset);
				preview.dirty = true;
				preview.render(this.frameTime, this.canvas);
				canvas.translate(0,-offset);
				
				// draw scroll indicator
				if(preview.height > this.minPreviewScroll){
					// -offset turns the negative scroll into a positive distance from the top for
					// the bar, which starts at y 170 beside the text.
					ContentService.drawScrollBar(this.canvas, preview.height, this.minPreviewScroll, -offset, this.width - 8, 170, 0xff555555, (this.touchState == 4) ? 0xeeeeee : 0xaaaaaa);
				}
				
				this.restoreState();
				
				// draw buttons
				this.canvas.clipRect(0, this.buttonBarY, this.width, this.buttonHeight);
				
				this.canvas.setColor(0x2e2e2e);
				this.canvas.fillRect(0, this.buttonBarY, this.width, this.buttonHeight);
			
				// Order button flush with the left edge, drawn without translation; pressed look
				// while orderPressed is set.
				this.canvas.setColor(this.orderPressed ? 0x757575 : 0);
				this.canvas.fillRect(0, this.buttonBarY, this.orderButtonX, this.buttonHeight);
				this.font.drawText(this.canvas, "Zamów", 10, this.buttonBarY + this.buttonTextOffset, 0);
			
				canvas.translate(this.width - this.backButtonX, 0);

				this.canvas.setColor(this.backPressed ? 0x757575 : 0);
				this.canvas.fillRect(0, this.buttonBarY, this.backButtonX, this.buttonHeight);
				this.font.drawText(this.canvas, "Wróć", 10, this.buttonBarY + this.buttonTextOffset, 0);

				canvas.translate(-(this.width - this.backButtonX), 0);
			}
			this.popState();
		}
		// True only on frames where the scroll animation is still running.
		return stateChanged;
	}
}
