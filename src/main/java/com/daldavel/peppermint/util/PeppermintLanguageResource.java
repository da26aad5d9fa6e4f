/*
 * Supplies UI and permission-prompt strings in one of sixteen languages, picked from the JVM
 * default locale. Each text is an array whose positions match the index getCountryCode returns,
 * and every getter reads its array at the shared _countryCode, which is fixed once when the class
 * initializes. Texts that name the app are instance arrays built when the single instance is
 * constructed, so getInstance must record the app name before construction. The static getters
 * that need a name go through getInstance, and only the first name ever passed in reaches those
 * texts.
 */
package com.daldavel.peppermint.util;

import java.util.Locale;

/**
 * Most texts are static and need no object; the lazily created single instance exists only to hold
 * the tables that embed the app name.
 */
public class PeppermintLanguageResource {
	
	/**
	 * Stays null until the first getInstance call; after that, every app-name getter reads its
	 * arrays from this same object.
	 */
	private static PeppermintLanguageResource mInstance = null;

	/**
	 * Each table lists one entry per locale index from getCountryCode, in the same order, so index
	 * 0 is the English text that also acts as the fallback for unlisted languages.
	 */
	private static final String[] BACK_TO_GAME_TEXT =
		{ "Back to Game", "Back to Game", "返回游戏", "返回遊戲", "ゲームへ戻る",
			"Назад к игре", "Retour au jeu", "Zurück zum Spiel",
			"Back to Game", "Back to Game", "Back to Game", "Back to Game", "Back to Game", "Back to Game",
			"Torna al gioco", "Oyuna geri dön" };

	public static String getBacktoGameText( )
	{
		// If a table's length is not exactly LANGUAGE_COUNT, the entry at index 0 is returned for
		// every locale. This keeps a short or long table from throwing or showing a misaligned
		// language. The same guard is used by every getter below.
		return BACK_TO_GAME_TEXT.length != LANGUAGE_COUNT ? BACK_TO_GAME_TEXT[0] : BACK_TO_GAME_TEXT[_countryCode];
	}

	/**
	 * The trailing numbers mark the locale index each entry answers to, matching the return values
	 * of getCountryCode; entries 14 and 15 here and in the tables below are placed by position
	 * alone.
	 */
	private static final String[] PERMISSION_OK_TEXT =
		{
			"OK",						// 0
			"확인",						// 1
			"确认",						// 2
			"確認",						// 3
			"OK",						// 4
			"OK",						// 5
			"OK",						// 6
			"OK",						// 7
			"OK",						// 8
			"OK", 						// 9
			"OK",						// 10
			"OK",						// 11
			"OK",						// 12
			"OK",						// 13
			"Consenti",					// 14
			"İzin ver"					// 15
		};
	public static String getPermissionOkText( )
	{
		return PERMISSION_OK_TEXT.length != LANGUAGE_COUNT ? PERMISSION_OK_TEXT[0] : PERMISSION_OK_TEXT[_countryCode];
	}

	private static final String[] PERMISSION_SETTINGS_TEXT =
		{
			"Settings",					// 0
			"설정",						// 1
			"设置",						// 2
			"設置",						// 3
			"設定",						// 4
			"Настройки",				// 5
			"Paramètres",				// 6
			"Einstellungen",				// 7
			"Configuraciones", 			// 8
			"Configuração",				// 9
			"Pengaturan",				// 10
			"Tetapan",					// 11
			"ตั้งค่า",					// 12
			"Cài Đặt",					// 13
			"Impostazioni",				// 14
			"Ayarlar"					// 15
		};
	public static String getPermissionSettingsText( )
	{
		return PERMISSION_SETTINGS_TEXT.length != LANGUAGE_COUNT ? PERMISSION_SETTINGS_TEXT[0] : PERMISSION_SETTINGS_TEXT[_countryCode];
	}

	private static final String[] PERMISSION_GET_ADDRESS_TEXT =
		{
			"Request permission to access the address book to update the Friend List.",
																										// 0
			"친구 목록 업데이트를 위해 주소록 접근 권한을 요청합니다.",	// 1
			"为更新好友目录，将进行访问通讯录的权限申请。",										// 2
			"為了新增好友目錄, 請允許存取通訊錄",														// 3
			"友達リストをアップデートするために電話帳へのアクセスを要請します。",			// 4
			"Пожалуйста, выберите \"Разрешить\", чтобы обновить список друзей. ",	// 5
			"Demande de permission d'accéder au carnet d'adresses pour mettre à jour la liste d'amis.",
																										// 6
			"Erbitte Zugriff auf Kontakte, um die Freundesliste aktualisieren zu können.",
																										// 7
			"Solicitar permiso para accesar el libro de direcciones para actualizar la Lista de Amigos.",
																										// 8
			"Solicite permissão para acessar o livro de endereço para atualizar a Lista de AMigos.",
																										// 9
			"Meminta izin untuk mengakses daftar kontak untuk update Daftar Teman.",
																										// 10
			"Meminta kebenaran untuk mengakses kenalan untuk mengemaskini Senarai Kawan.",
																										// 11
			"ยื่นขออนุญาตในการเข้าใช้ สมุดรายชื่อเพื่ออัพเดตรายชื่อเพื่อน",
																										// 12
			"Yêu cầu quyền truy cập vào danh bạ để tiến hành cập nhật Danh Sách Bạn Bè.",
																										// 13
			"Abbiamo bisogno del permesso di accedere ai contatti per aggiornare la lista dei tuoi amici.",
			"Arkadaş listesini güncellemek için adres defterine erişim onayına ihtiyacımız var."
																										// 15
		};
	public static String getPermissionAddressText( )
	{
		return PERMISSION_GET_ADDRESS_TEXT.length != LANGUAGE_COUNT ? PERMISSION_GET_ADDRESS_TEXT[0] : PERMISSION_GET_ADDRESS_TEXT[_countryCode];
	}

	private static final String[] PERMISSION_REMIND_ADDRESS_TEXT =
		{
			"Please select \"Allow\" to update the Friend List.",
																								// 0
			"친구 목록을 업데이트 하려면 허용을 선택해주세요.",					// 1
			"若要更新好友目录，请选择允许。",									// 2
			"如果要新增好友, 請選擇\"同意\"",											// 3
			"友達リストをアップデートするために\"許可\"を選択してください。",	// 4
			"Пожалуйста, выберите \"Разрешить\", чтобы обновить список друзей. ",
																								// 5
			"Selectionne \"j'accepte\" pour mettre à jour la liste d'amis.",
																								// 6
			"Bitte wähle \u201eZulassen\", um deine Freundesliste zu aktualisieren.",
																								// 7
			"Favor de seleccionar \"Permitir\" para actualizar su Lista de Amigos.",
																								// 8
			"Por favor, selecione \"Permitir\" para atualizar a Lista de Amigos.",
																								// 9
			"Harap pilih \"Izinkan\" untuk update Daftar Teman",
																								// 10
			"Sila pilih \"Benarkan\" untuk mengemaskini Senarai Kawan.",
																								// 11
			"กรุณาเลือก \"อนุญาต\" เพื่ออัพเดตรายชื่อเพื่อน",
																								// 12
			"Vui lòng chọn \"Cho phép\" để cập nhật Danh Sách Bạn Bè.",
																								// 13
			"Tocca \"Consenti\" per aggiornare la tua lista amici.",
			"Lütfen 'İzin ver' butonuna basarak arkadaş listeni güncelle."	// 15
		};
	public static String getPermissionRemindAddressText( )
	{
		return PERMISSION_REMIND_ADDRESS_TEXT.length != LANGUAGE_COUNT ? PERMISSION_REMIND_ADDRESS_TEXT[0] : PERMISSION_REMIND_ADDRESS_TEXT[_countryCode];
	}

	private static final String[] PERMISSION_REQUEST_ALLOW_TEXT =
		{
			"Please give permission in the settings.",			// 0
			"설정에서 권한 승인을 해주세요.",					// 1
			"请在设置中进行权限允许。",							// 2
			"請在\"設定\"開啟權限以便遊戲順利進行.",						// 3
			"設定で権限承認を行ってください。",					// 4
			"Пожалуйста, дайте разрешение в найстройках.",
																// 5
			"Donne la permission dans les paramètres.",			// 6
			"Bitte erteile die Erlaubnis in den Einstellungen.",
																// 7
			"Favor de dar permiso en las configuraciones.",		// 8
			"Por favor, dê permissão nas configurações.",
																// 9
			"Harap beri izin di pengaturan.",					// 10
			"Sila berikan kebenaran dalam tetapan.",			// 11
			"กรุณาอนุญาตเข้าใช้งานใน การตั้งค่า",				// 12
			"Vui lòng cấp quyền ở mục cài đặt",					// 13
			"Completa l'impostazione dei tuoi permessi.",
			"Lütfen onay ayarlarını tamamla."					// 15
		};
	public static String getPermissionRequestAllowText( )
	{
		return PERMISSION_REQUEST_ALLOW_TEXT.length != LANGUAGE_COUNT ? PERMISSION_REQUEST_ALLOW_TEXT[0] : PERMISSION_REQUEST_ALLOW_TEXT[_countryCode];
	}

	/**
	 * This table carries no index markers but follows the same order as the marked tables, so
	 * inserting or removing one entry shifts every later language onto the wrong text.
	 */
	private static final String[] PERMISSION_REQUEST_TEXT =
		{
			"Request Permission",
			"권한 요청",
			"权限申请",
			"權限申請",
			"要請許可",
			"Запрос на разрешение",
			"Demande de permission",
			"Erlaubnis anfragen",
			"Solicitar Permiso",
			"Solicitar Permissão",
			"Meminta Izin",
			"Meminta Kebenaran",
			"ยื่นขออนุุญาต",
			"Yêu Cầu Cấp Quyền",
			"Richiesta permesso",
			"İzin talebi"
		};
	public static String getPermissionRequestText( )
	{
		return PERMISSION_REQUEST_TEXT.length != LANGUAGE_COUNT ? PERMISSION_REQUEST_TEXT[0] : PERMISSION_REQUEST_TEXT[_countryCode];
	}


	/**
	 * This is an instance field rather than a static one because its initializer concatenates
	 * appName, which is only known once getInstance has stored it. The strings are built once, at
	 * construction. If appName is still null at that moment, Java string concatenation inserts the
	 * text "null".
	 */
	private String[] PERMISSION_REQUEST_PHONE_TEXT =
		{
			"Allow access to the phone to connect it with " + appName + ".",
			"주소록 연동을 위해 "+ appName + "의 전화 권한을 허용해주세요.",
			"为同步通讯录，请允许"+ appName + "的电话访问权限。",
			"為同步通訊錄，請允許"+ appName + "的電話讀取權限。",
			"電話帳の連動のため"+ appName +"の電話へのアクセスを許可します。",
			"Подтвердите доступ к Вашему устройству для соединения с "+ appName + ".",
			"Permettre l'accès au téléphone pour se connecter à " + appName + ".",
			"Zugriff auf das Gerät erlauben, um dieses mit " + appName + " zu verbinden.", 
			"Permitir acceso al teléfono para conectarlo al "+ appName + ".",
			"Permitir acesso ao telefone para conectar com "+ appName + ".",
			"Izinkan akses ke perangkat untuk menyambungkan dengan "+ appName + ".",
			"Benarkan akses kepada\u00a0telefon untuk menyambungkannya kepada "+ appName + ".",
			"อนุญาตให้เข้าถึง โทรศัพท์ เพื่อเชื่อมต่อกับ "+ appName + ".",
			"Cho phe\u0301p truy c\u00e2\u0323p \u0111i\u00ea\u0323n thoa\u0323i \u0111\u00ea\u0309 k\u00ea\u0301t n\u00f4\u0301i v\u01a1\u0301i "+ appName + ".",
			"Dai l'accesso alla funzione Telefono per sincronizzare i contatti. " + appName,
			"Adres defteri senkronu için lütfen telefon özelliğine erişim izni ver. " + appName
		};
	/**
	 * Goes through getInstance so that the array exists. A _appName passed after the first
	 * getInstance call is ignored. For example, getInstance("A") followed by
	 * getRequestPhoneText("B") returns a text containing A.
	 */
	public static String getRequestPhoneText( String _appName )
	{
		PeppermintLanguageResource	resource = getInstance( _appName );

		return resource.PERMISSION_REQUEST_PHONE_TEXT.length != LANGUAGE_COUNT ? resource.PERMISSION_REQUEST_PHONE_TEXT[0] : resource.PERMISSION_REQUEST_PHONE_TEXT[_countryCode];
	}

	/**
	 * Built in the same way and at the same moment as the phone table above, from the same stored
	 * appName.
	 */
	private String[] PERMISSION_REQUEST_CONTACTS_TEXT =
		{
			"Allow access to the address book to connect it with "+ appName + " .",
			"주소록 연동을 위해 "+ appName + "의 주소록 권한을 허용해주세요.",
			"为同步通讯录，请允许"+ appName + "的通讯录访问权限。",
			"為同步通訊錄，請允許"+ appName + "的通訊錄讀取權限。",
			"電話帳の連動のため"+ appName + "の電話帳へのアクセスを許可します。",
			"Подтвердите доступ к Вашим контактам для соединения с "+ appName + " .",
			"Permettre l'accès au carnet d'adresse pour se connecter à "+ appName + " .",
			"Zugriff auf die Kontaktliste erlauben, um diese mit "+ appName + " zu verbinden.",
			"Permitir acceso al libro de contactos para conectarlo con "+ appName + " .",
			"Permitir acesso ao livro de endereços para conectar com "+ appName + " .",
			"Izinkan akses ke Kontak untuk menyambungkan dengan "+ appName + " .",
			"Benarkan akses kepada kenalan untuk menyambungkannya kepada "+ appName + " .",
			"อนุญาตให้เข้าถึง สมุดรายชื่อ เพื่อเชื่อมต่อกับ "+ appName + " .",
			"Cho phe\u0301p truy c\u00e2\u0323p danh ba\u0323 \u0111\u00ea\u0309 k\u00ea\u0301t n\u00f4\u0301i v\u01a1\u0301i "+ appName + " .",
			"Dai l'accesso ai contatti per sincronizzare i contatti. " + appName,
			"Adres defteri senkronu için lütfen adres defterine erişim izni ver. " + appName
		};
	public static String getRequestContactsText( String _appName )
	{
		PeppermintLanguageResource	resource = getInstance( _appName );

		return resource.PERMISSION_REQUEST_CONTACTS_TEXT.length != LANGUAGE_COUNT ? resource.PERMISSION_REQUEST_CONTACTS_TEXT[0] : resource.PERMISSION_REQUEST_CONTACTS_TEXT[_countryCode];
	}

	/**
	 * This is the third table filled from appName at construction, covering a prompt that asks for
	 * both permissions at once.
	 */
	private String[] PERMISSION_REQUEST_PHONE_CONTACTS_TEXT =
		{
			"Allow access to the address book and phone to connect it with "+ appName + ".",
			"주소록 연동을 위해 "+ appName + "의 전화, 주소록 권한을 허용해주세요.",
			"为同步通讯录，请允许"+ appName + "的电话、通讯录访问权限。",	
			"為同步通訊錄，請允許"+ appName + "的電話、通訊錄讀取權限。",	
			"電話帳の連動のため"+ appName +"の電話と電話帳へのアクセスを許可します。",	
			"Подтвердите доступ к Вашим контактам и устройству для соединения с "+ appName + ".",		
			"Permettre l'accès au carnet d'adresse et au téléphone pour se connecter à "+ appName + ".",		
			"Zugriff auf die Kontaktliste und das Gerät erlauben, um diese mit "+ appName + " zu verbinden.",	
			"Permitir acceso al libro de contactos y el teléfono para conectarlo al "+ appName + ".",	
			"Permitir acesso ao livro de endereços e telefone para conectar com "+ appName + ".",		
			"Izinkan akses ke Kontak dan perangkat untuk menyambunkan dengan "+ appName + ".",
			"Benarkan akses kepada kenalan dan telefon\u00a0untuk menyambungkannya kepada "+ appName + ".",
			"อนุญาตให้เข้าถึง สมุดรายชื่อและโทรศัพท์ เพื่อเชื่อมต่อกับ "+ appName + ".",		
			"Cho phe\u0301p truy c\u00e2\u0323p danh ba\u0323 va\u0300 \u0111i\u00ea\u0323n thoa\u0323i \u0111\u00ea\u0309 k\u00ea\u0301t n\u00f4\u0301i v\u01a1\u0301i "+ appName + ".",		
			"Dai l'accesso al Telefono e ai contatti per sincronizzare i contatti. " + appName,
			"Adres defteri senkronu için lütfen telefon özelliği ve adres defterine erişim izni ver. " + appName
		};
	/**
	 * Follows the same instance path as getRequestPhoneText, so the first stored name is used here
	 * as well.
	 */
	public static String getRequestPhoneNContactsText( String _appName )
	{
		PeppermintLanguageResource	resource = getInstance( _appName );

		return resource.PERMISSION_REQUEST_PHONE_CONTACTS_TEXT.length != LANGUAGE_COUNT ? resource.PERMISSION_REQUEST_PHONE_CONTACTS_TEXT[0] : resource.PERMISSION_REQUEST_PHONE_CONTACTS_TEXT[_countryCode];
	}

	/**
	 * Written only by getInstance while mInstance is still null, right before construction, so the
	 * instance-field initializers above read the name at that moment.
	 */
	private static String appName = null;

	/**
	 * Must equal the entry count of every table. Any table of a different length answers every
	 * locale with its index 0 entry.
	 */
	private static final int LANGUAGE_COUNT = 16;
	private static final int _countryCode = getCountryCode( );	// 국가 번호는 변하지 않으므로 static 변수로 보관한다.

	/**
	 * Maps the default locale to a table index by its language code, checked in a fixed order,
	 * with Chinese split further by country. Example: zh_TW gives language "zh" and country "TW";
	 * the case-insensitive match on "tw" returns 3, while zh_CN, or zh with an empty country,
	 * returns 2. Any language that is not listed ends at the final return 0, the English entry.
	 */
	private static int getCountryCode( )
	{
		// This runs only once, through the _countryCode initializer, so a default locale changed
		// later in the process leaves every text in the first language.
		String	language = Locale.getDefault( ).getLanguage( );
		String	country  = Locale.getDefault( ).getCountry( );

		// A null language becomes "en" so that the comparisons below cannot throw. An empty
		// language instead falls through every branch to 0.
		if( null == language )
			language = "en";

		// All comparisons ignore case. Both "id" and "in", the older code Java has used for
		// Indonesian, lead to index 10.
		if( language.equalsIgnoreCase("en") )
			return 0;
		else if( language.equalsIgnoreCase("ko") )
			return 1;
		else if( language.equalsIgnoreCase("zh") )
		{
			// The country comes from the same default locale. Only TW and HK select index 3; every
			// other country, including an empty one, selects 2.
			if( country.equalsIgnoreCase("tw") || country.equalsIgnoreCase("hk") )
				return 3;
			else
				return 2;
		}
		else if( language.equalsIgnoreCase("ja") )
			return 4;
		else if( language.equalsIgnoreCase("ru") )
			return 5;
		else if( language.equalsIgnoreCase("fr") )
			return 6;
		else if( language.equalsIgnoreCase("de") )
			return 7;
		else if( language.equalsIgnoreCase("es") )
			return 8;
		else if( language.equalsIgnoreCase("pt") )
			return 9;
		else if( language.equalsIgnoreCase("id") || language.equalsIgnoreCase("in") )
			return 10;
		else if( language.equalsIgnoreCase("ms") )
			return 11;
		else if( language.equalsIgnoreCase("th") )
			return 12;
		else if( language.equalsIgnoreCase("vi") )
			return 13;
		else if( language.equalsIgnoreCase("it") )
			return 14;
		else if( language.equalsIgnoreCase("tr") )
			return 15;

		// This is the English default for every language not matched above, the same index the
		// length guards fall back to.
		return 0;
	}


	/**
	 * Creates the shared instance on the first call only. The name is stored first, then the
	 * constructor runs the instance-field initializers that build the three app-name tables. Later
	 * calls skip the block and return the existing object, whatever name they pass.
	 */
	public static PeppermintLanguageResource getInstance( String _appName )
	{
		if( null == mInstance )
		{
			synchronized( PeppermintLanguageResource.class ){
				// Must come before the constructor call on the next line. In the reverse order the
				// tables would be built while appName is still null, and they would contain "null"
				// in place of the name.
				appName = _appName;
				mInstance = new PeppermintLanguageResource( );
			}
		}
		// The same object is returned on every later call, so the app-name texts never change
		// after the first construction.
		return mInstance;
	}

}
