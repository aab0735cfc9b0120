// Languages and texts of the chat server stand-in: the app's English texts (its XD.TR keys, menu
// titles) and the server's own reply texts, each with its translations.
const LANGS = [
  { symbol: 'en', body: 'English', img: '/files/flag_en.png' },
  { symbol: 'de', body: 'Deutsch', img: '/files/flag_de.png' },
];

// English text (or the app's key) -> German.
const DE = {
  '$': '$',
  '( photo )': '( Foto )',
  'Accept privacy policy': 'Datenschutzerklärung akzeptieren',
  'Age': 'Alter',
  'CANCEL': 'ABBRECHEN',
  'Call Ended': 'Anruf beendet',
  'Calling From': 'Anruf von',
  'Calling': 'Anruf an',
  'Loading': 'Wird geladen',
  'Need Permissions': 'Berechtigungen nötig',
  'PROCEED': 'WEITER',
  'Please Purchase A Licence': 'Bitte kaufe eine Lizenz',
  'Remove from friends list?': 'Aus der Freundesliste entfernen?',
  'SUCCESS': 'ERFOLG',
  'Search Result': 'Suchergebnis',
  'Send a violation report?': 'Einen Verstoß melden?',
  'Type Your message': 'Nachricht eingeben',
  'You have not likes': 'Du hast noch keine Likes',
  'back': 'zurück',
  'blocked': 'blockiert',
  'click back again to exit': 'Zum Beenden erneut auf Zurück tippen',
  'click to unblock': 'Tippen zum Entsperren',
  'delete all message': 'Alle Nachrichten löschen',
  'disabled': 'deaktiviert',
  'enabled': 'aktiviert',
  'error get like list': 'Die Like-Liste konnte nicht geladen werden',
  'error upload photo': 'Das Foto konnte nicht hochgeladen werden',
  'error': 'Fehler',
  'friends': 'Freunde',
  'is typing': 'schreibt …',
  'need permission to use this section': 'Für diesen Bereich wird eine Berechtigung benötigt',
  'new chat': 'Neuer Chat',
  'no': 'nein',
  'ok': 'OK',
  'online': 'online',
  'offline': 'offline',
  'please wait': 'Bitte warten',
  'profile': 'Profil',
  'receive notification': 'Benachrichtigungen',
  'select your gender': 'Wähle dein Geschlecht',
  'sign in successfully': 'Erfolgreich angemeldet',
  'submit': 'Absenden',
  'success': 'Erfolg',
  'thanks for review': 'Danke für deine Bewertung',
  'user blocked': 'Benutzer blockiert',
  'user unblocked': 'Benutzer entsperrt',
  'username copied': 'Benutzername kopiert',
  'video call': 'Videoanruf',
  'yes': 'ja',
  'view profile': 'Profil ansehen',
  'report': 'Melden',
  'block / unblock': 'Blockieren / Entsperren',
  'remove friend': 'Freund entfernen',
  // server replies
  'enter your name': 'Gib deinen Namen ein',
  'enter a valid age': 'Gib ein gültiges Alter ein',
  'profile saved': 'Profil gespeichert',
  'calls enabled': 'Anrufe aktiviert',
  'calls disabled': 'Anrufe deaktiviert',
  'chat cleared': 'Chat gelöscht',
  'friend removed': 'Freund entfernt',
  'report sent': 'Meldung gesendet',
  'user not found': 'Benutzer nicht gefunden',
  'you blocked this user': 'Du hast diesen Benutzer blockiert',
  'this user blocked you': 'Dieser Benutzer hat dich blockiert',
  'this channel is read only': 'In diesem Kanal kann man nur lesen',
  'user does not accept calls': 'Der Benutzer nimmt keine Anrufe an',
  'user is offline': 'Der Benutzer ist offline',
  'licence added': 'Lizenz hinzugefügt',
  'unknown plan': 'Unbekannter Tarif',
};

// Keys of the app that are no English text of their own.
const EN = {
  'price symbol': '$',
  'internet error title': 'No internet',
  'internet error body': 'Please check your internet connection and try again.',
  'update body': 'A new version of the app is available.',
};
const DE_KEYS = {
  'price symbol': '$',
  'internet error title': 'Kein Internet',
  'internet error body': 'Bitte prüfe deine Internetverbindung und versuche es erneut.',
  'update body': 'Eine neue Version der App ist verfügbar.',
};

// DATA_LIST_JSON: {text: {lang: translation}}
const TEXTS = {};
for (const k of Object.keys(DE)) TEXTS[k] = { en: k, de: DE[k] };
for (const k of Object.keys(EN)) TEXTS[k] = { en: EN[k], de: DE_KEYS[k] };

function tr(lang, text) {
  return (TEXTS[text] && TEXTS[text][lang]) || text;
}

module.exports = { LANGS, TEXTS, tr };
