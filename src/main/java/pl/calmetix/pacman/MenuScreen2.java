/*
 * Runs the game's start screen and main menu: a list of on-screen actions chosen by keys or touch,
 * plus a chain of option dialogs for license acceptance, content offers, update checks, gifting
 * and settings. The step field records which flow is active, so the asynchronous callbacks can
 * pick the right follow-up dialog: onData for fetched text, setFocus for send results, onEvent for
 * the phone entry and onMessage for dialog choices. Each callback computes currentDialog, where
 * AppContext.CONSUMED means a background operation took over and AppContext.NONE clears any dialog
 * that was showing. The constructor queues a startup dialog in savedDialog, which paint shows once
 * the phase reaches 2; after a selection, paint posts the chosen action to the engine.
 */
package pl.calmetix.pacman;

import java.util.Vector;

/**
 * Subclasses supply the geometry of the on-screen items through findItemAt and hitTest, and the
 * work to run in onActivate once the posted actionToken returns through onToken.
 */
public abstract class MenuScreen2 extends Component {

    /**
     * Action code per on-screen item, indexed by focusIndex: 0 starts via phase 6, 1 opens the
     * menu, 2 the gift dialog, 3 the game catalogue and 4 the exit question.
     */
    public final int[] actions;
    /**
     * Parallel with buttonResults; onMessage maps the button picked in dialog 1 through
     * buttonResults, so one handler serves both button sets (the single "OK" maps to 3, the
     * three-button set to 0, 1 and 2).
     */
    private String[] buttonLabels;
    private int[] buttonResults;
    /**
     * Refreshed on every buildMenu call; when it is non-null the menu gains "Inne", and dialog 18
     * appends it to the stop command it sends.
     */
    private String subscriptionId;
    /**
     * Parallel arrays rebuilt by buildMenu; onMessage turns the index selected in menu 4 into an
     * action id through menuActions, because the label order does not match the id order.
     */
    private String[] menuItems;
    private int[] menuActions;
    // which flow the current dialog belongs to
    private int step;
    /**
     * Parsed from the update-check response in onData and reused by dialogs 10, 12 and 13.
     */
    private String smsNumber;
    private String smsCommand;
    private String updateUrl;
    /**
     * Copy of focusIndex taken by activateSelection, which resets focusIndex to -1 right away;
     * paint phase 6 still needs to know which action was chosen.
     */
    private int selectedAction;
    /**
     * Compared with the inherited now value in paint to decide when a phase or a pending focus
     * change takes effect.
     */
    private long deadline;
    /**
     * Focus target chosen by key navigation, or -1 for none; paint copies it into focusIndex on a
     * later frame.
     */
    private int pendingIndex = -1;
    /**
     * Index into actions of the highlighted item, or -1 when nothing is highlighted.
     */
    public int focusIndex;
    /**
     * Advanced by paint: input is accepted in phases 2 and 3, phase 6 dispatches the selected
     * action once, and phase 7 falls to paint's default branch, which leaves it unchanged.
     */
    public int phase;
    /**
     * Dialog currently handed to the host, or AppContext.NONE; its menuId selects the branch in
     * onMessage.
     */
    public OptionMenu currentDialog;
    /**
     * Startup dialog waiting for paint to display it; onKey and onPointer react only while it
     * equals AppContext.NONE.
     */
    private OptionMenu savedDialog;
    /**
     * Cached after the first successful download, so later requests for the license go straight to
     * dialog 2 without a network call.
     */
    private String licenseText;
    /**
     * Last number entered for a gift; it is written back into the phone field when the prompt
     * reopens after an invalid entry.
     */
    private String giftNumber = "";
    /**
     * Field initializers run after the superclass constructor returns, so host is read only then.
     */
    private final ContentService content = host.content;
    // posted to the engine (code 17) and handed back through onToken
    private static final Object actionToken = new Object();
    /**
     * Shown both in the startup dialog 1 and as the title text of the main menu 4; the extra
     * pricing paragraph depends on GameUtils.isJellyBeanOrLater, which is read once when the class
     * is initialized.
     */
    private static String introText = "Najlepszy internista w kraju? Oczywiście Dr Pacman. Jaki jest"
            + " jego sekret? Otóż posiada specjalną maszynę do zmniejszania samego"
            + " siebie do rozmiaru niemalże bakterii. Tak pomniejszony osobiście"
            + " udaje się do organizmu pacjenta by wybić wszystkie zarazki. Oczywiście"
            + " nie gołymi rękoma. Najpierw wstrzykuje w tkankę specjalne piguły."
            + " Potem pozostaje zanurkować do zarażonego regionu, pozbierać rozproszone"
            + " lekarstwo i voilla! Zarazki giną w straszliwych męczarniach! Zobacz"
            + " jakie to proste i fajne: wciel się w rolę Dr Pacmana i ratuj życie"
            + " swoim pacjentom :)\n\n"
            + "Kieruj Dr Pacmanem poprzez labirynt tkanek. Pamiętaj, że zanim zbierzesz"
            + " wszystkie pigułki, musisz za wszelką cenę unikać zarazków - są dla"
            + " Ciebie śmiertelne! Wykaż się dobrym refleksem i przebiegłością by"
            + " wymknąć się z okrążenia. Obserwuj zarazki i staraj się poznać ich"
            + " charakter, a łatwiej je pokonasz. Aby przejść do kolejnego poziomu"
            + " musisz zebrać wszystkie pigułki. Za każdą z nich dostaniesz punkty"
            + " (10 za małą, 50 za antybiotyk). W organizmie znajdziesz antybiotyk"
            + " (migający krzyżyk), dzięki któremu możesz zjadać zarazki! Wypatruj"
            + " także cennych mocy pojawiających się na planszy. Dobrej zabawy :)\n\n"
            + "Nawigacja: Aplikacja wykorzystuje ekran dotykowy. Suwaj palcem"
            + " po ekranie by przewijać długie teksty, odsłaniać niewidoczne obszary."
            + " Dotykaj przycisków by wykonywać akcje (tzw. pacnięcie).\n\n"
            + "Aplikacja umożliwia bezpłatną grę!\n\n"
            + "Dodatkowe i nieobowiązkowe opcje są płatne.\n"
            + "Koszt wysłania wiadomości na skrócony numer specjalny to: na numer 8064"
            + " - 0,00zł, na numer 2800 - jak za zwykły SMS, na numer 7228 - 2,46zł,"
            + " na numer 7428 - 4,92zł, na numer 7928 - 11,07zł.\n\n"
            + "Dodatkowe płatne opcje\n"
            + "Zamawianie gier dla znajomych oraz dla siebie - 8064."
            + " Dodatkowe życie; odkrycie ukrytego klucza; wypróbowanie tarczy,"
            + " mocy turbo lub zamrażacza - 7228. Dodatkowe życia; pominięcie poziomu;"
            + " szukanie klucza; przedłużenie działania antybiotyku, tarczy, mocy"
            + " turbo lub zamrażacza - 7428. Dodatkowe życia; superklucz otwierający"
            + " wszystkie poziomy - 7928.\n\n"
            + (GameUtils.isJellyBeanOrLater
            ? "Aktualna wersja oprogramowania Twojego telefonu posiada funkcję 'Zapamiętaj mój wybór'."
            + " Włączenie tej funkcji oprogramowania telefonu w trakcie gry spowoduje wyrażenie zgody na wysyłanie komunikatów na skrócone numery specjalne: "
            + ContentService.pricingText
            + ". Wysyłka nastąpi tylko po uprzednim potwierdzeniu zamówienia konkretnej dodatkowej opcji płatnej."
            + " Cennik opcji płatnych znajduje się w głównym menu pod pozycją 'Info'."
            + " Szczegółowych informacji na temat obsługi Twojego urządzenia oraz jego oprogramowania dostarcza producent telefonu.\n\n"
            : "")
            + "Dodatkowe opcje płatne stanowią usługę telekomunikacyjną o podwyższonej"
            + " opłacie, o charakterze jednorazowym, o której mowa w art. 64 ustawy z dnia"
            + "  16 lipca 2004 r. Prawo telekomunikacyjne (Dz.U. Nr 171, poz. 1800; dalej"
            + " ustawa telekomunikacyjna), o natychmiastowym świadczeniu, realizowaną niezwłocznie"
            + " na żądanie abonenta, zgodnie z art. 64 ust. 8 w zw. z art. 56 ust. 2 prawa telekomunikacyjnego."
            + " Wysłanie SMSa pod numer usługi skutkuje natychmiastowym udostępnieniem dodatkowej,"
            + " nieobowiązkowej opcji płatnej oraz naliczeniem przez operatora telekomunikacyjnego"
            + " opłaty dodatkowej w zależności od numeru, wynikającej z umowy o świadczenie usług"
            + " telekomunikacyjnych, na co abonent wyraża zgodę. Ze względu na charakter usługi"
            + " telekomunikacyjnej o podwyższonej opłacie, udostępnienie zamówienia następuje"
            + " w okolicznościach, w których nie przysługuje prawo odstąpienia od umowy, czyli po wykonaniu usługi nie można jej zwrócić i żądać zwrotu kosztów.\n\n"
            + "Sample Studio Ltd z siedzibą w Londynie, ul. Example Street 1, Example Town, United Kingdom AB1 2CD. Kontakt: adres korespondencyjny Skrytka Pocztowa 0000, ul. Przykładowa 1, 00-000 Warszawa, e-mail: info@sample-studio.example, telefon (00) 000 00 00.\n\n"
            + "Wersja gry 1.1";

    /**
     * Decides which dialog opens first: the license acceptance dialog if content is not yet
     * activated, otherwise whatever nextStartupDialog picks, or none.
     */
    public MenuScreen2(AppContext context, int[] actions) {
        super(context, context.width, context.height);
        this.actions = actions;
        this.focusIndex = -1;
        this.phase = 0;
        // The shared paused flag is set here, so only the first construction in a session
        // considers the acceptance dialog.
        if (!this.content.paused) {
            this.content.paused = true;
            if (!this.content.activated) {
                if (this.content.storeReady) {
                    // With storeReady there is a single OK button whose result 3 is handled in
                    // onMessage exactly like accepting.
                    this.buttonLabels = new String[]{"OK"};
                    this.buttonResults = new int[]{3};
                } else {
                    this.buttonLabels = new String[]{"Akceptuję", "Regulamin", "Wyjście"};
                    this.buttonResults = new int[]{0, 1, 2};
                }

                // Step 1 tells onData and onMessage that any license viewing started from this
                // startup dialog and should return to it.
                this.savedDialog = this.buildDialog(1);
                this.step = 1;
            }
        }

        // The offer or update check runs only when no acceptance dialog was queued.
        if (this.savedDialog == AppContext.NONE) {
            this.savedDialog = this.nextStartupDialog();
        }

        // CONSUMED is collapsed to NONE, so paint never hands that marker to the host.
        if (this.savedDialog == AppContext.CONSUMED) {
            this.savedDialog = AppContext.NONE;
        }

    }

    /**
     * Maps a dialog id to an OptionMenu that carries the same id as its menuId, which is what
     * onMessage switches on; unknown ids yield AppContext.NONE.
     */
    private OptionMenu buildDialog(int id) {
        OptionMenu dialog;
        switch (id) {
            case 1:
                // The closing text and buttons depend on storeReady, matching the button set the
                // constructor prepared.
                String text = introText + "\n\n" + (this.content.storeReady
                        ? "Naciśnięcie przycisku  'OK'  oznacza zaakceptowanie umowy licencyjnej i zgodę na warunki świadczenia usług,"
                        + " oraz spowoduje uruchomienie aplikacji. W celu cofnięcia uprzednio wyrażonej zgody na warunki zawarte w umowie licencyjnej,"
                        + " należy odinstalować aplikację. Treść umowy licencyjnej jest dostępna w głównym menu, pod pozycją 'info' w dziale 'regulamin'."
                        :
                        "Naciśnięcie przycisku 'Akceptuję' oznacza zaakceptowanie umowy licencyjnej i zgodę na warunki świadczenia usług,"
                                + " oraz spowoduje uruchomienie aplikacji.\n\n"
                                + "Przeczytaj umowę licencyjną naciskając 'Regulamin' (naciśnij lewo/prawo by zmienić wybór). Umowa licencyjna jest też dostępna na stronie internetowej http://apps.demo-tech.example/DrPacman/regulamin.txt")
                        + "\n\n" + "Podmiot zapewniający techniczną realizację usługi: Demo Tech S.A. ul. Przykładowa 2, 00-000 Warszawa; contact@demo-tech.example lub 00 000 00 00\n\n";
                dialog = OptionMenu.createTitled(this.host, id, text, this.buttonLabels);
                break;
            case 2:
                // Requires licenseText to be set first, which fetchLicense or onData ensures.
                dialog = OptionMenu.createTitled(this.host, id, this.licenseText, OptionMenu.okOnly);
                break;
            case 6:
                // Describes the content item at content.selectedIndex with yes/no buttons; on yes,
                // onMessage sends the order for that same index.
                int index = this.content.selectedIndex;
                dialog = OptionMenu.createTitled(this.host, 6, ContentService.buildContentText(index), OptionMenu.yesNo);
                break;
            case 7:
                dialog = OptionMenu.createTitled(this.host, id, "Sprawdź czy jest już dostępna nowa wersja.\n\nMusisz się zgodzić na połączenie z Internetem i chwilkę poczekać", new String[]{"Sprawdź teraz", "Innym razem"});
                break;
            case 8:
                dialog = OptionMenu.createTitled(this.host, 8, "Nie udało się sprawdzić. Pamiętaj, że musisz mieć skonfigurowany Internet i pozwolić na połączenie!", OptionMenu.okOnly);
                break;
            case 12:
                dialog = OptionMenu.createTitled(this.host, 12, "A może połączyć się z stroną na której można pobrać za darmo nową wersję?", OptionMenu.okLater);
                break;
            case 14:
                dialog = OptionMenu.createTitled(this.host, 14, "Wyślij aplikację w prezencie!\n\nPodaj numer telefonu i sprezentuj naszą aplikację całkowicie za darmo!", OptionMenu.okLater);
                break;
            case 17:
                // The last argument preselects the second button, so dialogs 17 and 18 open on
                // "Wróć" and the no answer respectively.
                dialog = OptionMenu.createTitledAt(this.host, 17, "Kontroluj ustawienia aplikacji", new String[]{"OK", "Wróć"}, 1);
                break;
            case 18:
                dialog = OptionMenu.createTitledAt(this.host, 18, "Potwierdź ustawienie dotyczące blokady przesyłania informacji o aktualnościach produktowych.", OptionMenu.yesNo, 1);
                break;
            default:
                dialog = AppContext.NONE;
                break;
        }

        return dialog;
    }

    /**
     * Builds main menu 4 from the optional and fixed entries, then highlights the entry whose
     * action id equals preferredAction. For example, buildMenu(4) after viewing the license
     * highlights "Regulamin"; buildMenu(0) without a valid slot finds no id 0 and falls back to
     * index 0, "Prezent".
     */
    private OptionMenu buildMenu(int preferredAction) {
        Vector labels = new Vector(9);
        Vector ids = new Vector(9);
        if (this.content.hasValidSlot()) {
            // The vectors are still empty, so inserting at 0 simply makes "Serwisy" the first
            // entry.
            labels.insertElementAt("Serwisy", 0);
            ids.insertElementAt(new Integer(0), 0);
        }

        labels.addElement("Prezent");
        ids.addElement(new Integer(1));
        labels.addElement("Super gry!");
        ids.addElement(new Integer(2));
        labels.addElement("Zamknij");
        ids.addElement(new Integer(3));
        labels.addElement("Nowa wersja");
        // Id 5 is listed before id 4, so label position and action id differ; menuActions keeps
        // them aligned.
        ids.addElement(new Integer(5));
        labels.addElement("Regulamin");
        ids.addElement(new Integer(4));
        this.subscriptionId = GameUtils.getSubscriptionId(this.content);
        if (this.subscriptionId != null) {
            labels.addElement("Inne");
            ids.addElement(new Integer(6));
        }

        this.menuItems = new String[labels.size()];
        this.menuActions = new int[this.menuItems.length];

        for (int index = 0; index < this.menuItems.length; index++) {
            this.menuItems[index] = (String) labels.elementAt(index);
            // The boxed Integer is unboxed into the int array.
            this.menuActions[index] = (Integer) ids.elementAt(index);
        }

        int selected = -1;

        for (int index = 0; index < this.menuActions.length; ++index) {
            if (this.menuActions[index] == preferredAction) {
                selected = index;
                break;
            }
        }

        // A missing preferred action falls back to the first item instead of leaving nothing
        // selected.
        if (selected == -1 && this.menuActions.length > 0) {
            selected = 0;
        }

        return OptionMenu.createTitledAt(this.host, 4, introText, this.menuItems, selected == -1 ? 0 : selected);
    }

    /**
     * Picks the next startup dialog in a fixed order: the content offer when a valid slot exists
     * and promoEndTime has passed (step 3), otherwise the update prompt once trialEndTime is
     * reached (step 5), otherwise none. The step values let resumeFromPayment and resumeFromUpdate
     * rejoin this chain.
     */
    private OptionMenu nextStartupDialog() {
        ContentService service = this.content;
        OptionMenu dialog;
        if (service.hasValidSlot() && ContentService.now() > service.promoEndTime) {
            this.step = 3;
            dialog = this.buildDialog(6);
        } else if (this.content.trialEndTime <= ContentService.now()) {
            this.step = 5;
            dialog = this.buildDialog(7);
        } else {
            dialog = AppContext.NONE;
        }

        return dialog;
    }

    /**
     * Performs the highlighted item's action; action 0 only sets phase 6, so the actual post to
     * the engine happens in the next paint.
     */
    private void activateSelection() {
        this.selectedAction = this.focusIndex;
        switch (this.actions[this.focusIndex]) {
            case 0:
                this.phase = 6;
                break;
            case 1:
                // Opens the menu on "Serwisy" when it exists, otherwise on "Prezent".
                this.host.show(this.currentDialog = this.buildMenu(this.content.hasValidSlot() ? 0 : 1));
                break;
            case 2:
                // Step 7 routes the phone entry to onEvent and the send result to setFocus.
                this.step = 7;
                this.host.show(this.currentDialog = this.buildDialog(14));
                break;
            case 3:
                this.showGameCatalogue();
                break;
            case 4:
                this.showExitDialog();
                break;
            default:
                break;
        }

        // Clearing focus stops one press from activating the item again.
        this.focusIndex = -1;
    }

    private void showGameCatalogue() {
        this.content.switchScreen(4);
    }

    /**
     * Downloads the license only when it is not cached: the request returns CONSUMED, and onData
     * later builds dialog 2 from the response, or the error dialog 3, using the current step to
     * know where to return.
     */
    private OptionMenu fetchLicense() {
        OptionMenu dialog;
        if (this.licenseText == null) {
            this.content.beginPost("Pobieram umowę licencyjną, momencik...", "http://apps.demo-tech.example/DrPacman/regulamin.txt", (byte[]) null, "Nie udało się pobrać umowy licencyjnej spod adresu http://apps.demo-tech.example/DrPacman/regulamin.txt. Spróbować ponownie?.");
            dialog = AppContext.CONSUMED;
        } else {
            dialog = this.buildDialog(2);
        }

        return dialog;
    }

    /**
     * Returns from an offer: step 3 means the offer came from startup, so the startup chain
     * continues (possibly to the update prompt); otherwise it came from the menu and returns there
     * on "Serwisy". The step is cleared first because nextStartupDialog may set a new one.
     */
    private OptionMenu resumeFromPayment() {
        OptionMenu dialog;
        if (this.step == 3) {
            this.step = 0;
            dialog = this.nextStartupDialog();
        } else {
            this.step = 0;
            dialog = this.buildMenu(0);
        }

        return dialog;
    }

    /**
     * Same pattern for the update flow: step 5 continues the startup chain, any other step returns
     * to the menu with "Nowa wersja" (id 5) highlighted.
     */
    private OptionMenu resumeFromUpdate() {
        OptionMenu dialog;
        if (this.step == 5) {
            this.step = 0;
            dialog = this.nextStartupDialog();
        } else {
            this.step = 0;
            dialog = this.buildMenu(5);
        }

        return dialog;
    }

    @Override
    public final void onEvent(Command command) {
        // Captured before the handler changes currentDialog, so a dialog that was open can still
        // be cleared by showing NONE at the end.
        boolean wasShowing = this.currentDialog != AppContext.NONE;
        switch (this.step) {
            case 7:
                // Handles the phone-number entry of the gift flow; the prompt is dismissed before
                // any outcome.
                this.host.dismiss();
                if (command == this.host.okCommand) {
                    this.giftNumber = this.host.phoneField.text.trim();
                    // A valid number without a leading '+' gets +48 prepended, e.g. 600123456
                    // becomes +48600123456; step stays 7, so setFocus reports the send result.
                    if (ContentService.isPhoneNumber(this.giftNumber)) {
                        if (this.giftNumber.charAt(0) != '+') {
                            this.giftNumber = "+48" + this.giftNumber;
                        }

                        // the target number is kept encoded
                        this.content.beginAltDownload("Wysyłam prezent...", "" + (730838369 - ContentService.keyBase) / ContentService.keyDivisor,
                                this.giftNumber + ":ANDRORDER#PACMAN#PACMAN" + this.content.extensionDot,
                                "Nie udało się, spróbować jeszcze raz?");
                        this.currentDialog = AppContext.CONSUMED;
                        break;
                    }
                    // Dialog 15 reopens the prompt through onMessage, prefilled with the rejected
                    // text.
                    this.currentDialog = OptionMenu.createTitled(this.host, 15, "Podaj poprawny, 9-cio cyfrowy, numer telefonu (ewentualnie poprzedzony +48)", OptionMenu.okOnly);
                    break;
                }
                // Any command other than OK cancels the gift flow.
                this.step = 0;
                this.currentDialog = AppContext.CONSUMED;
                break;
            default:
                break;
        }

        // Common tail: CONSUMED means a background operation owns the screen, so nothing is shown;
        // otherwise the new dialog is shown, or NONE clears one that was visible.
        if (this.currentDialog == AppContext.CONSUMED) {
            this.currentDialog = AppContext.NONE;
        } else if (this.currentDialog != AppContext.NONE || wasShowing) {
            this.host.show(this.currentDialog);
        }
    }

    @Override
    public final void setFocus(boolean success) {
        boolean wasShowing = this.currentDialog != AppContext.NONE;
        switch (this.step) {
            case 3:
            case 4:
                if (success) {
                    ContentService service = this.content;
                    long time = ContentService.now();
                    // On a successful save the time is recorded for the current item, the index
                    // moves on, and the next offer is held back for a week.
                    service.lastShown[service.selectedIndex] = time;
                    service.advanceIndex();
                    // 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms added to the current time.
                    service.promoEndTime = time + (long) 7 * 24L * 60L * 60L * 1000L;
                    // Whether the flow continues depends on verifyRecord(false); otherwise the
                    // result is CONSUMED and nothing new is shown.
                    this.currentDialog = service.verifyRecord(false) ? this.resumeFromPayment() : AppContext.CONSUMED;
                    break;
                }
                // A failed save goes through resetTrial before returning to where the offer
                // started.
                this.currentDialog = this.content.resetTrial() ? this.resumeFromPayment() : AppContext.CONSUMED;
                break;
            case 5:
            case 6:
                if (success) {
                    // Success shows confirmation 11, which onMessage routes back through
                    // resumeFromUpdate; failure offers the website instead through dialog 12.
                    this.currentDialog = this.content.startTrial(2)
                            ? OptionMenu.createTitled(this.host, 11, "Udało się, niedługo otrzymasz wiadomość (zakładkę WAP Push) z linkiem do nowej wersji.\n\nUWAGA: pamiętaj by przy instalacji wybrać by zachowano dane! Inaczej przepadnie Twoja zapisana gra...", OptionMenu.okOnly)
                            : AppContext.CONSUMED;
                    break;
                }
                this.currentDialog = this.buildDialog(12);
                break;
            case 7:
                // Dialog 16 ends the gift flow in onMessage, which resets step to 0.
                this.currentDialog = OptionMenu.createTitled(this.host, 16,
                        success ? "Udało się! Link do aplikacji zostanie niebawem dostarczony"
                                : "Nie udało się wysłać prezentu :(", OptionMenu.okOnly);
                break;
            case 8:
                this.currentDialog = AppContext.NONE;
                break;
            default:
                this.currentDialog = AppContext.NONE;
                break;
        }

        if (this.currentDialog == AppContext.CONSUMED) {
            this.currentDialog = AppContext.NONE;
        } else if (this.currentDialog != AppContext.NONE || wasShowing) {
            this.host.show(this.currentDialog);
        }
    }

    @Override
    public final void onData(byte[] data) {
        boolean wasShowing = this.currentDialog != AppContext.NONE;
        switch (this.step) {
            case 1:
            case 2:
                if (data != null && data.length != 0) {
                    // Decoded as UTF-8 and cached, so repeated views skip the download.
                    this.licenseText = ContentService.decodeUtf8(data);
                    this.currentDialog = this.buildDialog(2);
                    break;
                }
                // Error dialog 3 is handled in onMessage like dialog 2, returning to the
                // acceptance dialog or to the menu.
                this.currentDialog = OptionMenu.createTitled(this.host, 3, "Nie udało się pobrać umowy licencyjnej spod adresu http://apps.demo-tech.example/DrPacman/regulamin.txt", OptionMenu.okOnly);
                break;
            case 5:
            case 6:
                // No data means the check failed: failure dialog 8; an empty body means no newer
                // version: dialog 9. Each goes through startTrial with a different argument first.
                if (data == null) {
                    this.currentDialog = this.content.startTrial(0) ? this.buildDialog(8) : AppContext.CONSUMED;
                    break;
                }

                if (data.length == 0) {
                    this.currentDialog = this.content.startTrial(1) ? OptionMenu.createTitled(this.host, 9, "Masz najnowszą wersję", OptionMenu.okOnly) : AppContext.CONSUMED;
                    break;
                }

                // response format: url#command#number
                String response = new String(data);
                // 35 is the character code of '#'.
                int separator = response.indexOf(35);
                if (separator < 0) {
                    this.currentDialog = this.content.startTrial(0) ? this.buildDialog(8) : AppContext.CONSUMED;
                    break;
                }

                // For "u#c#n", updateUrl is "u", smsCommand "c" and smsNumber "n"; only the first
                // two '#' split, so any further '#' stays inside smsNumber.
                this.updateUrl = response.substring(0, separator);
                String rest = response.substring(separator + 1);
                separator = rest.indexOf(35);
                if (separator < 0) {
                    this.currentDialog = this.content.startTrial(0) ? this.buildDialog(8) : AppContext.CONSUMED;
                    break;
                }

                this.smsCommand = rest.substring(0, separator);
                this.smsNumber = rest.substring(separator + 1, rest.length());
                String message = "Nowa wersja jest już dostępna! Naciśnij OK by wysłać darmowego SMSa i otrzymać nową wersję (SMS na numer "
                        + this.smsNumber + " o treści " + this.smsCommand
                        + " koszt 0,00zł).\n\nUWAGA: pamiętaj by przy instalacji wybrać by zachowano dane! Inaczej przepadnie Twoja zapisana gra...";
                // Dialog 10 lets the user order the new version by SMS, or choose later, which
                // leads to dialog 12.
                this.currentDialog = OptionMenu.createTitled(this.host, 10, message, OptionMenu.okLater);
                break;
            default:
                this.currentDialog = AppContext.NONE;
                break;
        }

        if (this.currentDialog == AppContext.CONSUMED) {
            this.currentDialog = AppContext.NONE;
        } else if (this.currentDialog != AppContext.NONE || wasShowing) {
            this.host.show(this.currentDialog);
        }
    }

    @Override
    public boolean onKey(int action, int keyCode) {
        if (this.phase == 2 && this.currentDialog == AppContext.NONE && this.savedDialog == AppContext.NONE) {
            // Key -2 steps forward and -1 steps back; events with action 1 are ignored.
            if (keyCode == -2 || keyCode == -1) {
                if (action == 1) {
                    return false;
                }

                if (this.focusIndex == -1) {
                    // The first press highlights directly, forward to the first item and back to
                    // the last.
                    this.focusIndex = keyCode == -2 ? 0 : this.actions.length - 1;
                } else {
                    // Later presses wrap around and go through pendingIndex for paint to apply;
                    // with 3 actions, focus 0 and key -1 gives (3 + 0 − 1) % 3 = 2.
                    this.pendingIndex = (this.actions.length + this.focusIndex + (keyCode == -2 ? 1 : -1)) % this.actions.length;
                }
            } else if (keyCode == -5 && action == 0 && this.focusIndex != -1) {
                this.activateSelection();
            }
        }

        return false;
    }

    @Override
    public boolean onPointer(int action, int x, int y) {
        if ((this.phase == 2 || this.phase == 3) && this.currentDialog == AppContext.NONE && this.savedDialog == AppContext.NONE) {
            switch (action) {
                case 0:
                    int index = this.findItemAt(x, y);
                    // Indexes outside actions count as a miss and clear the highlight.
                    if (index >= 0 && index < this.actions.length) {
                        this.focusIndex = index;
                        break;
                    }
                    this.focusIndex = -1;
                    break;
                case 1:
                    if (this.focusIndex != -1 && !this.hitTest(x, y, this.focusIndex)) {
                        this.focusIndex = -1;
                    }
                    break;
                case 2:
                    if (this.focusIndex != -1 && this.hitTest(x, y, this.focusIndex)) {
                        this.activateSelection();
                    }
                    break;
                default:
                    break;
            }
        }

        return false;
    }

    @Override
    public boolean onToken(Object token) {
        boolean handled;
        if (token == actionToken) {
            this.onActivate();
            handled = true;
        } else {
            handled = super.onToken(token);
        }

        return handled;
    }

    /**
     * Returns the index of the item at the point; values outside actions are treated as no item.
     */
    public abstract int findItemAt(int x, int y);

    /**
     * Tells whether the point lies on the item with the given index; used to keep or drop the
     * highlight and to confirm a release.
     */
    public abstract boolean hitTest(int x, int y, int index);

    /**
     * Runs when the engine hands actionToken back after action 0 was dispatched.
     */
    public abstract void onActivate();

    @Override
    public final void onMessage(Object message) {
        switch (this.currentDialog.menuId) {
            case 1:
                // The button index is mapped through buttonResults: 0 and 3 accept, 1 opens the
                // license, 2 exits.
                switch (this.buttonResults[this.currentDialog.getSelectedIndex()]) {
                    case 0:
                    case 3:
                        this.step = 0;
                        // Acceptance activates content and then continues with the offer or update
                        // check.
                        this.currentDialog = this.content.activate() ? this.nextStartupDialog() : AppContext.CONSUMED;
                        break;
                    case 1:
                        this.currentDialog = this.fetchLicense();
                        break;
                    case 2:
                        this.step = 0;
                        this.currentDialog = AppContext.NONE;
                        // Exit is requested by posting ContentService.exitToken to the engine with
                        // code 10.
                        this.host.engine.post(10, ContentService.exitToken);
                        break;
                    default:
                        break;
                }
                break;
            case 2:
            case 3:
                // Step 1 means the license was opened from the acceptance dialog, which is
                // rebuilt; otherwise the menu returns with "Regulamin" highlighted.
                if (this.step == 1) {
                    this.currentDialog = this.buildDialog(1);
                    break;
                }
                this.step = 0;
                this.currentDialog = this.buildMenu(4);
                break;
            case 4:
                switch (this.menuActions[this.currentDialog.getSelectedIndex()]) {
                    case 0:
                        // Each menu entry sets the step its flow's callbacks expect: 4 for an
                        // offer opened from the menu, 7 for the gift, 2 for the license, 6 for the
                        // update check, 8 for settings.
                        this.step = 4;
                        this.currentDialog = this.buildDialog(6);
                        break;
                    case 1:
                        this.step = 7;
                        this.currentDialog = this.buildDialog(14);
                        break;
                    case 2:
                        // The menu is cleared right away and the result is CONSUMED, so the tail
                        // does not show anything over the catalogue screen.
                        this.currentDialog = AppContext.CONSUMED;
                        this.host.show(AppContext.NONE);
                        this.showGameCatalogue();
                        break;
                    case 4:
                        this.step = 2;
                        this.currentDialog = this.fetchLicense();
                        break;
                    case 5:
                        this.step = 6;
                        this.currentDialog = this.buildDialog(7);
                        break;
                    case 6:
                        this.step = 8;
                        this.currentDialog = this.buildDialog(17);
                        break;
                    case 3:
                    default:
                        this.currentDialog = AppContext.NONE;
                        break;
                }
                break;
            case 5:
                // "Tak" is index 1; phase 6 then makes paint act on selectedAction, which points
                // at action 4 because activateSelection opened this dialog, so the exit token is
                // posted.
                if (this.currentDialog.getSelectedIndex() == 1) {
                    this.phase = 6;
                }

                this.currentDialog = AppContext.NONE;
                break;
            case 6:
                if (this.currentDialog.getSelectedIndex() == 0) {
                    // Yes sends the order for the offered item using its number and type at
                    // selectedIndex; setFocus receives the result with step 3 or 4.
                    int index = this.content.selectedIndex;
                    this.content.beginAltDownload("Zapisuję...", "" + (ContentService.contentNumbers[index] - ContentService.keyBase) / ContentService.keyDivisor,
                            "START " + ContentService.contentTypes[index] + this.content.extensionSuffix,
                            "Nie udało się zapisać, spróbować jeszcze raz?");
                    this.currentDialog = AppContext.CONSUMED;
                    break;
                }
                this.currentDialog = this.content.resetTrial() ? this.resumeFromPayment() : AppContext.CONSUMED;
                break;
            case 7:
                // "Sprawdź teraz" starts the request whose answer arrives in onData; "Innym razem"
                // calls startTrial(3) and resumes.
                if (this.currentDialog.getSelectedIndex() == 0) {
                    this.content.beginPost("Sprawdzam czy jest nowsza wersja...", "https://www.demo-tech.example/catalogue/IsUpdate.aspx?id=APP_ID", (byte[]) null, "Podczas sprawdzania wystąpił błąd. Pamiętaj, że musisz mieć skonfigurowany Internet i pozwolić na połączenie! Spróbować ponownie?");
                    this.currentDialog = AppContext.CONSUMED;
                    break;
                }
                this.currentDialog = this.content.startTrial(3) ? this.resumeFromUpdate() : AppContext.CONSUMED;
                break;
            case 8:
            // Informational dialogs of the update flow all resume where that flow started.
            case 9:
            case 11:
            case 13:
                this.currentDialog = this.resumeFromUpdate();
                break;
            case 10:
                if (this.currentDialog.getSelectedIndex() == 0) {
                    // Sends smsCommand to smsNumber as parsed in onData; setFocus handles the
                    // result with step 5 or 6.
                    this.content.beginAltDownload("Zamawiam nową wersję", this.smsNumber, "ANDRORDER#" + this.smsCommand + "#PACMAN" + this.content.extensionDot, "Nie udało się zamówić nowej wersji, spróbować jeszcze raz?");
                    this.currentDialog = AppContext.CONSUMED;
                    break;
                }
                this.currentDialog = this.buildDialog(12);
                break;
            case 12:
                if (this.currentDialog.getSelectedIndex() == 0) {
                    // If the update page cannot be opened, dialog 13 gives the manual SMS
                    // instructions and later resumes through the informational branch.
                    if (!this.content.openUrl(this.updateUrl)) {
                        this.currentDialog = this.content.startTrial(0)
                                ? OptionMenu.createTitled(this.host, 13, "Nie udało się połączyć ze stroną WAP. Aby pobrać najnowszą wersję ręcznie wyślij SMS o treści " + this.smsCommand + " na numer " + this.smsNumber + " koszt 0,00zł", OptionMenu.okOnly)
                                : AppContext.CONSUMED;
                        break;
                    }
                    this.currentDialog = AppContext.NONE;
                    break;
                }
                this.currentDialog = this.content.startTrial(2) ? this.resumeFromUpdate() : AppContext.CONSUMED;
                break;
            case 14:
            case 15:
                // Dialog 15 always reopens the prompt; dialog 14 reopens it only for its first
                // button, and otherwise ends the gift flow.
                if (this.currentDialog.menuId != 15 && this.currentDialog.getSelectedIndex() != 0) {
                    this.step = 0;
                    this.currentDialog = AppContext.NONE;
                    break;
                }
                this.host.show(AppContext.NONE);
                this.content.showPhonePrompt();
                // The prompt is prefilled with the last entry so an invalid number can be
                // corrected; step stays 7 for onEvent.
                this.host.phoneField.text = this.giftNumber;
                this.currentDialog = AppContext.CONSUMED;
                break;
            case 16:
                this.step = 0;
                this.currentDialog = AppContext.NONE;
                break;
            case 17:
                switch (this.currentDialog.getSelectedIndex()) {
                    case 0:
                        // OK moves to confirmation 18; "Wróć" ends the settings flow.
                        this.currentDialog = this.buildDialog(18);
                        break;
                    case 1:
                        this.step = 0;
                        this.currentDialog = AppContext.NONE;
                        break;
                    default:
                        break;
                }
                break;
            case 18:
                switch (this.currentDialog.getSelectedIndex()) {
                    case 0:
                        this.currentDialog = AppContext.CONSUMED;
                        // Confirming sends the stop command with subscriptionId; step stays 8, so
                        // setFocus just closes afterwards.
                        this.content.beginAltDownload("Zapisuję zmiany", "" + (730838369 - ContentService.keyBase) / ContentService.keyDivisor,
                                "SBNSTOP#" + this.subscriptionId, "Nie udało się, spróbuj jeszcze raz");
                        break;
                    case 1:
                        this.step = 0;
                        this.currentDialog = AppContext.NONE;
                        break;
                    default:
                        break;
                }
                break;
            default:
                this.currentDialog = AppContext.NONE;
                break;
        }

        if (this.currentDialog == AppContext.CONSUMED) {
            this.currentDialog = AppContext.NONE;
        } else {
            this.host.show(this.currentDialog);
        }
    }

    public void showExitDialog() {
        // Button index 1 ("Tak") confirms; onMessage handles this as dialog 5.
        this.host.show(this.currentDialog = OptionMenu.createTitled(this.host, 5, "Zamknąć aplikację?", new String[]{"Nie!", "Tak"}));
    }

    @Override
    public boolean paint() {
        int nextPhase = 2;
        switch (this.phase) {
            case 0:
                // With the deadline set to now, the comparison passes and the phase moves to 2 in
                // the same frame.
                this.deadline = now;
                nextPhase = 1;
                if (now >= this.deadline) {
                    nextPhase = 2;
                }
                break;
            case 1:
                nextPhase = -1;
                if (now >= this.deadline) {
                    nextPhase = 2;
                }
                break;
            case 2:
                // The queued startup dialog is assigned to host.activeDialog directly once the
                // component is initialized, then cleared so it is shown only once.
                if (this.initialized && this.savedDialog != null) {
                    this.host.activeDialog = this.currentDialog = this.savedDialog;
                    this.savedDialog = null;
                }

                if (this.pendingIndex != -1) {
                    // A deadline equal to now applies the pending focus in this frame, and
                    // nextPhase keeps its value of 2.
                    this.deadline = now;
                    if (now >= this.deadline) {
                        this.focusIndex = this.pendingIndex;
                        this.pendingIndex = -1;
                    } else {
                        nextPhase = 3;
                    }
                    break;
                }

                // Nothing pending, so the phase stays 2.
                nextPhase = -1;
                break;
            case 3:
                // Once the deadline passes, the pending focus is applied and the phase returns to
                // 2.
                if (now >= this.deadline) {
                    this.focusIndex = this.pendingIndex;
                    this.pendingIndex = -1;
                } else {
                    nextPhase = -1;
                }
                break;
            case 4:
                this.deadline = now;
                nextPhase = 5;
                if (now >= this.deadline) {
                    nextPhase = 6;
                }
                break;
            case 5:
                nextPhase = -1;
                if (now >= this.deadline) {
                    nextPhase = 6;
                }
                break;
            case 6:
                // Dispatches the remembered action once: action 0 posts code 17 with actionToken,
                // which comes back through onToken; action 4 posts the exit token. Phase 7 then
                // stays unchanged.
                switch (this.actions[this.selectedAction]) {
                    case 0:
                        this.host.engine.post(17, actionToken);
                        break;
                    case 4:
                        this.host.engine.post(10, ContentService.exitToken);
                        break;
                    default:
                        break;
                }

                nextPhase = 7;
                break;
            default:
                nextPhase = -1;
                break;
        }

        if (nextPhase != -1) {
            this.phase = nextPhase;
        }

        return false;
    }
}
