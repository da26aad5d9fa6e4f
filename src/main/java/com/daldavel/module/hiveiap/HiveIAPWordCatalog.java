/*
 * Builds the HTML source of a local page that asks the user to pick one of two shops, in the
 * device's language where the table has one. getShowPaymentLocalHTMLSource picks a table column in
 * three steps: the requested language first, then the device language, then English. It reads one
 * cell from each row, using column 0 when a cell is empty, and passes the strings to
 * createHTMLSource. createHTMLSource wraps them in a fixed head with two orientation-specific
 * style sheets and a body whose two custom-scheme links carry the user's choice. The only shared
 * data is the static table, which nothing here writes, so the methods can be called in any order.
 */
package com.daldavel.module.hiveiap;

import android.content.Context;
import android.text.TextUtils;

import com.daldavel.module.manager.ModuleManager;

import java.util.Locale;

/**
 * Builds the local shop-selection page from a fixed string table. Rows of hiveIAPWordCatalogArray
 * are messages and columns are languages, in the order of the comment above the array and of the
 * indexes 0x00 to 0x0F returned by selectLanguage. Row 0 becomes selectShopString, row 1 the h2
 * heading, rows 2 and 3 the inform paragraph, rows 4 and 5 the two link labels, and row 6 the
 * bottom notice. Every row must hold all 16 columns.
 */
class HiveIAPWordCatalog {

	// en, ko, fr, de, ja, zh_CN, zh_TW, ru, es, pt, ind, msa, vi, th, it, tr
	protected static final String[][] hiveIAPWordCatalogArray
		= new String[][] {{
			"Select Shop",
			"상점선택",
			"Sélectionne un shop",
			"Wähle Shop",
			"ショップ選択",
			"计费方式选择",
			"商城選擇",
			"Выбрать магазин",
			"Seleccionar Tienda",
			"Selecione Loja",
			"Pilih Toko",
			"Pilih Kedai",
			"Chọn Cửa Hàng",
			"เลือกร้านค้า",
			"Seleziona il negozio",
			"Mağaza Seç"
		},{
			"Lebi Shop is only available in China.",
			"러비는 중국대륙에서만 사용됩니다.",
			"Le lebi shop est seulement disponible en Chine.",
			"Lebi Shop ist nur in China verfügbar.",
			"Lebiは中国でのみ使われます。",
			"乐币仅限中国大陆地区使用。",
			"大廳只在中國地區可以使用",
			"Lebi используется только в Китае.",
			"Tienda Lebi sólo está disponible en China.",
			"Loja Lebi só está disponível na China.",
			"Toko Lebi hanya bisa digunakan di Tiongkok.",
			"Kedai Lebi hanya digunakan di China.",
			"Cửa Hàng Lebi chỉ khả dụng ở Trung Quốc.",
			"ร้านค้า Lebi มีเฉพาะประเทศจีน",
			"Lebi Shop è disponibile solo in Cina.",
			"Lebi Mağazası sadeçe Çin'de mevcuttur."
		},{
			"Lebi can be used to buy items in all games.",
			"러비는 모든 게임내 아이템 구매가 가능합니다.",
			"Lebi peut être utilisé pour acheter des objets dans tous les jeux.",
			"Lebi kann genutzt werden, um in allen Spielen Items zu kaufen.",
			"Lebiでは全てのゲームのアイテムを購入できます。",
			"乐币可用于购买乐币商店所有游戏的道具。",
			"樂幣可用於購買樂幣商店內所有遊戲的道具。",
			"Все внутриигровые покупки в игре могут быть совершены через Lebi.",
			"Lebi se puede usar para comprar artículos en todos los juegos.",
			"Lebi pode ser usada para comprar itens em todos os jogos.",
			"Lebi bisa digunakan untuk membeli item semua game.",
			"Lebi boleh digunakan untuk membeli barangan dalam semua permainan.",
			"Có thể dùng Lebi để mua vật phẩm trong tất cả các game.",
			"คุณสามารถใช้ Lebi ในการซื้อไอเท็มต่างๆ ได้ทุกเกม",
			"Puoi usare Lebi per acquistare oggetti in tutti i giochi.",
			"Lebi, tüm oyunlarda nesne satın alımı için kullanılır."
		},{
			"Alipay, Tenpay, bank cards, and carrier pre-paid cards can be used to recharge Lebi.",
			"러비는 알리페이, 탠페이, 은행카드, 운영사 충전카드등 충전 방법을 지원합니다.",
			"Alipay, Tenpay, les cartes bancaires, et les cartes prépayées des opérateurs peuvent être utilisés pour recharger Lebi.",
			"Alipay, Tenpay, Bankkarten und Betreiber-Prepaidkarten können zur Aufladung von Lebi genutzt werden.",
			"LebiはAlipay、Tenpay、銀行カード、プリペイドカードなどでチャージできます。",
			"乐币支持支付宝、财付通、银行卡、手机充值卡等方式充值。",
			"大廳內購買時可使用支付寶,財付通, 銀行核發卡, 預付卡..等方式加值",
			"Пополнение Lebi может быть осуществлено с помощью Alipay, Tenpay, банковских карт, предоплаченных карт.",
			"Alipay, Tenpay, tarjetas bancarias, y tarjetas portadores de prepago pueden ser utilizados para recargar Lebi.",
			"Alipay, Tenpay, cartão do banco, e cartão pré-pago do portador podem ser usados para recarregar Lebi.",
			"Alipay, Tenpay, kartu bank, dan kartu pre-paid provider bisa digunakan untuk isi ulang Lebi.",
			"Alipay, Tenpay, kad bank, dan kad pra-bayar pembawa boleh digunakan untuk caj semula Lebi.",
			"Có thể nạp tiền vào Lebi thông qua Alipay, Tenpay, thẻ ngân hàng và thẻ điện thoại trả trước.",
			"สามารถใช้ Alipay, Tenpay, บัตรเครดิตธนาคาร และบัตรเติมเงินของผู้ให้บริการต่างๆ ในการเติม Lebi ได้",
			"Puoi usare Alipay, Tenpay, carte bancarie e carte telefoniche prepagate per ricaricare Lebi.",
			"Alipay, Tenpay, banka kartları ve taşıyıcı ön ödemeli kartlar Lebi'nin dolumu için kullanılabilir."
		},{
			"Lebi",
			"Lebi",
			"Lebi",
			"Lebi",
			"Lebi",
			"乐币",
			"樂幣",
			"Lebi",
			"Lebi",
			"Lebi",
			"Lebi",
			"Lebi",
			"Lebi",
			"Lebi",
			"Lebi",
			"Lebi"
		},{
			"Google Play",
			"googleplay",
			"Google Play",
			"Google Play",
			"Google Play",
			"Google Play",
			"googleplay",
			"Google Play",
			"Google Play",
			"Google Play",
			"Google Play",
			"Google Play",
			"Google Play",
			"Google Play",
			"Google Play",
			"Google Play"
		},{
			"You can go to Settings to change the Shop later.",
			"이후 상점변경은 설정에서 하실 수 있습니다. ",
			"Tu peux aller dans les Paramètres pour changer le shop.",
			"Der Shop kann später in den Einstellungen geändert werden.",
			"ショップは設定で変更できます。",
			"随时可在设置中变更计费方式。",
			"變更商城內容資料可在設定完成",
			"Стор может быть сменен в Настройках.",
			"Puedes ir a la Configuraciones para cambiar la Tienda después.",
			"Você pode ir para Configuração para mudar a Loja depois.",
			"Silakan akses Settings Pengaturan untuk mengubah Toko.",
			"Sila pergi ke Penetapan untuk menukar Kedai nanti.",
			"Bạn có thể vào phần Cài đặt để thay đổi Cửa hàng sau.",
			"คุณสามารถไปที่ ตั้งค่าเกม เพื่อเปลี่ยนร้านค้าในภายหลังได้",
			"Puoi aprire le Impostazioni e scegliere un altro negozio in qualsiasi momento.",
			"Mağazayı sonra değiştirmek için Ayarlar'a gidebilirsin."
		}};

	/**
	 * Concatenates a fixed template around the given strings and inserts them as-is with no HTML
	 * escaping, so a table entry containing '<' or '&' would be parsed as markup; keep the entries
	 * plain text. All seven parameters are Strings, so swapping two arguments at the call site
	 * still compiles and silently moves text to the wrong element.
	 */
	private static String createHTMLSource(String selectShopString,
										   String selectShopGuideString,
										   String lebiShopEnableString,
										   String moreEnableString,
										   String lebiString,
										   String googleString,
										   String settingsString) {
		// Each appended line ends in CRLF except the final closing tag. The line breaks only shape
		// the generated source and do not affect rendering.
		StringBuilder htmlBuilder = new StringBuilder();
		// At first, declare CSS style size of device.
		htmlBuilder.append("<html lang=\"en\">\r\n");
		// The lang attribute written just above stays "en" whatever column was chosen. Only the
		// text nodes in the body change with the language.
		htmlBuilder.append("<head>\r\n");
		// Declares UTF-8 because the table holds Korean, CJK, Cyrillic, Thai and Vietnamese text.
		// The declaration only labels the document; whoever turns this String into bytes must also
		// use UTF-8.
		htmlBuilder.append("<meta charset=\"utf-8\" />\r\n");
		// Pins the scale at 1 and disables zoom, so the pixel thresholds in the media queries
		// below compare against the device's CSS-pixel width and height.
		htmlBuilder.append("<meta name=\"viewport\" content=\"width=device-width; initial-scale=1.0; maximum-scale=1.0; minimum-scale=1.0; user-scalable=no;\" />\r\n");
		// Stops WebKit from turning digit runs in the text into tappable phone links.
		htmlBuilder.append("<meta name=\"format-detection\" content=\"telephone=no\" />\r\n");
		// Landscape sheet: the comma makes the media list an OR, so it applies in landscape
		// orientation or at an aspect ratio of 13/9 (about 1.44) or wider. The portrait sheet
		// further down uses the mirror test, and both aspect bounds are inclusive. A 4:3 tablet
		// held in landscape (ratio 1.33) therefore matches both sheets. Because the portrait sheet
		// comes later, its rules win wherever the two set the same property on the same selector.
		htmlBuilder.append("<style media=\"only screen and (orientation : landscape),(min-aspect-ratio: 13/9)\" >\r\n");
		htmlBuilder.append("@charset \"utf-8\";\r\n");
		htmlBuilder.append("\r\n");
		htmlBuilder.append("/* Example Team. Author : Sample Author 2015-06-12. Edit : Sample Author 2015-06-12 */\r\n");
		// 62.5% of the usual 16px default gives 1rem = 10px, so the rem sizes below read as
		// tenths: h2's 3.4rem is 34px and the notice's 2.0rem is 20px.
		htmlBuilder.append("html\t{height:100%;-webkit-text-size-adjust:none;font-size:62.5%;}\r\n");
		// The solid red colour is painted under the remote image, so the page keeps its colour
		// when the image cannot be fetched. The image is scaled to the full width and keeps its
		// aspect ratio.
		htmlBuilder.append("body\t\t{height:100%;margin:0;padding:0;font-family:HelveticaNeue, sans-serif;background:#bd1e00 url('http://cdn.example/markup/img/2015/iap/l_bg_body.png') no-repeat 0 0;background-size:100% auto;}\r\n");
		htmlBuilder.append("\r\n");
		// The 228px top padding reserves room for the check image, drawn at 40px from the top and
		// 159px tall, so it ends at 199px, above the heading. Border-box sizing keeps that padding
		// inside the 100% height, so the absolutely positioned notice stays at the bottom of the
		// viewport.
		htmlBuilder.append("#HIVEselectshop\t{width:100%;height:100%;position:relative;margin:0;padding:228px 0 0;background:url('http://cdn.example/markup/img/2015/iap/l_bg_check.png') no-repeat 60px 40px;background-size:140px 159px;-webkit-box-sizing:border-box;box-sizing:border-box;}\r\n");
		// The transparent text colour (alpha 0) keeps the h1 word in the DOM while only the logo
		// background shows. The element sits absolutely in the top-right corner of the relatively
		// positioned container.
		htmlBuilder.append("#HIVEselectshop h1\t{width:126px;height:22px;position:absolute;top:30px;right:30px;margin:0;padding:0;color:rgba(0,0,0,0);background:url('http://cdn.example/markup/img/2015/iap/logo_hive.png') no-repeat right top;background-size:100% auto;}\r\n");
		htmlBuilder.append("#HIVEselectshop h2\t{margin:0 0 14px;padding:0 60px;font-size:3.4rem;font-weight:bold;line-height:130%;color:#fff;}\r\n");
		htmlBuilder.append("#HIVEselectshop .inform\t{margin:0 0 38px;padding:0 60px;font-size:2.6rem;line-height:138%;color:#ffa08e;}\r\n");
		// The notice pins to the bottom through bottom:0 against the container's
		// position:relative. Width 100% with border-box sizing keeps the 60px side padding from
		// pushing it wider than the screen.
		htmlBuilder.append("#HIVEselectshop .notice\t{width:100%;min-height:60px;position:absolute;bottom:0;left:0;margin:0;padding:16px 60px;font-size:2.0rem;line-height:140%;color:#fe8169;background-color:#892310;-webkit-box-sizing:border-box;box-sizing:border-box;}\r\n");
		htmlBuilder.append("#HIVEselectshop .select_shop\t{padding:0 0 0 66px;}\r\n");
		// Clearfix: the generated block after the floated links clears them, so the select_shop
		// box gets the height of its buttons.
		htmlBuilder.append("#HIVEselectshop .select_shop:after\t{content:'';display:block;overflow:hidden;clear:both;}\r\n");
		// Line-height equal to the 76px height centres a one-line label vertically. A label too
		// long for 25% of the width wraps, and its second line overflows the box.
		htmlBuilder.append("#HIVEselectshop .select_shop a\t{width:25%;height:76px;display:block;float:left;margin-right:20px;text-align:center;text-decoration:none;font-weight:bold;font-size:3.2rem;line-height:76px;color:#bd1e00;-webkit-border-radius:20px;border-radius:20px;background-color:#fff;}\r\n");
		htmlBuilder.append("\r\n");
		// Each height band below overrides only sizes, and it wins because it comes later with the
		// same selectors. Every pixel value is the base value times the ratio of the band's html
		// font-size to 62.5%, rounded down in the cases checked here. This band uses 29.29/62.5 ≈
		// 0.469 (300/640), so the 228px padding becomes 106 and the 126px logo width becomes 59.
		// Heights of 720 and above fall through all bands and keep the base sizes.
		htmlBuilder.append("@media (max-height:319px)\t{\r\n");
		htmlBuilder.append("html\t{font-size:29.29%;}\r\n");
		htmlBuilder.append("\r\n");
		htmlBuilder.append("#HIVEselectshop\t{padding:106px 0 0;background:url('http://cdn.example/markup/img/2015/iap/l_bg_check.png') no-repeat 28px 18px;background-size:65px 74px;}\r\n");
		htmlBuilder.append("#HIVEselectshop h1\t{width:59px;height:10px;top:14px;right:14px;}\r\n");
		htmlBuilder.append("#HIVEselectshop h2\t{margin:0 0 6px;padding:0 28px;}\r\n");
		htmlBuilder.append("#HIVEselectshop .inform\t{margin:0 0 17px;padding:0 28px;}\r\n");
		htmlBuilder.append("#HIVEselectshop .notice\t{min-height:28px;padding:7px 28px;}\r\n");
		htmlBuilder.append("#HIVEselectshop .select_shop\t{padding:0 0 0 30px;}\r\n");
		htmlBuilder.append("#HIVEselectshop .select_shop a\t{height:35px;margin-right:9px;line-height:35px;-webkit-border-radius:9px;border-radius:9px;}\r\n");
		htmlBuilder.append("}\r\n");
		htmlBuilder.append("\r\n");
		// Factor 31.25/62.5 = 0.5 (320/640): padding 228 → 114, logo 126×22 → 63×11.
		htmlBuilder.append("@media (min-height:320px) and (max-height:345px)\t{\r\n");
		htmlBuilder.append("html\t{font-size:31.25%;}\r\n");
		htmlBuilder.append("\r\n");
		htmlBuilder.append("#HIVEselectshop\t{padding:114px 0 0;background:url('http://cdn.example/markup/img/2015/iap/l_bg_check.png') no-repeat 30px 20px;background-size:70px 79px;}\r\n");
		htmlBuilder.append("#HIVEselectshop h1\t{width:63px;height:11px;top:15px;right:15px;}\r\n");
		htmlBuilder.append("#HIVEselectshop h2\t{margin:0 0 7px;padding:0 30px;}\r\n");
		htmlBuilder.append("#HIVEselectshop .inform\t{margin:0 0 19px;padding:0 30px;}\r\n");
		htmlBuilder.append("#HIVEselectshop .notice\t{min-height:30px;padding:8px 30px;}\r\n");
		htmlBuilder.append("#HIVEselectshop .select_shop\t{padding:0 0 0 33px;}\r\n");
		htmlBuilder.append("#HIVEselectshop .select_shop a\t{height:38px;margin-right:10px;line-height:38px;-webkit-border-radius:10px;border-radius:10px;}\r\n");
		htmlBuilder.append("}\r\n");
		htmlBuilder.append("\r\n");
		// Factor ≈ 0.5405 (346/640): 228 × 0.5405 ≈ 123.2, written as 123, and the 140px image
		// width becomes 75.
		htmlBuilder.append("@media (min-height:346px) and (max-height:359px)\t{\r\n");
		htmlBuilder.append("html\t{font-size:33.78%;}\r\n");
		htmlBuilder.append("\r\n");
		htmlBuilder.append("#HIVEselectshop\t{padding:123px 0 0;background:url('http://cdn.example/markup/img/2015/iap/l_bg_check.png') no-repeat 32px 21px;background-size:75px 85px;}\r\n");
		htmlBuilder.append("#HIVEselectshop h1\t{width:68px;height:11px;top:16px;right:16px;}\r\n");
		htmlBuilder.append("#HIVEselectshop h2\t{margin:0 0 7px;padding:0 32px;}\r\n");
		htmlBuilder.append("#HIVEselectshop .inform\t{margin:0 0 20px;padding:0 32px;}\r\n");
		htmlBuilder.append("#HIVEselectshop .notice\t{min-height:32px;padding:8px 32px;}\r\n");
		htmlBuilder.append("#HIVEselectshop .select_shop\t{padding:0 0 0 35px;}\r\n");
		htmlBuilder.append("#HIVEselectshop .select_shop a\t{height:41px;margin-right:10px;line-height:41px;-webkit-border-radius:10px;border-radius:10px;}\r\n");
		htmlBuilder.append("}\r\n");
		htmlBuilder.append("\r\n");
		// Factor ≈ 0.5624 (360/640): 228 → 128, and the 76px button height becomes 42.
		htmlBuilder.append("@media (min-height:360px) and (max-height:374px)\t{\r\n");
		htmlBuilder.append("html\t{font-size:35.15%;}\r\n");
		htmlBuilder.append("\r\n");
		htmlBuilder.append("#HIVEselectshop\t{padding:128px 0 0;background:url('http://cdn.example/markup/img/2015/iap/l_bg_check.png') no-repeat 33px 22px;background-size:78px 89px;}\r\n");
		htmlBuilder.append("#HIVEselectshop h1\t{width:70px;height:12px;top:16px;right:16px;}\r\n");
		htmlBuilder.append("#HIVEselectshop h2\t{margin:0 0 7px;padding:0 33px;}\r\n");
		htmlBuilder.append("#HIVEselectshop .inform\t{margin:0 0 21px;padding:0 33px;}\r\n");
		htmlBuilder.append("#HIVEselectshop .notice\t{min-height:33px;padding:9px 33px;}\r\n");
		htmlBuilder.append("#HIVEselectshop .select_shop\t{padding:0 0 0 37px;}\r\n");
		htmlBuilder.append("#HIVEselectshop .select_shop a\t{height:42px;margin-right:11px;line-height:42px;-webkit-border-radius:11px;border-radius:11px;}\r\n");
		htmlBuilder.append("}\r\n");
		htmlBuilder.append("\r\n");
		// Factor ≈ 0.5859 (375/640): 228 × 0.5859 ≈ 133.6 → 133.
		htmlBuilder.append("@media (min-height:375px) and (max-height:383px)\t{\r\n");
		htmlBuilder.append("html\t{font-size:36.62%;}\r\n");
		htmlBuilder.append("\r\n");
		htmlBuilder.append("#HIVEselectshop\t{padding:133px 0 0;background:url('http://cdn.example/markup/img/2015/iap/l_bg_check.png') no-repeat 35px 23px;background-size:82px 93px;}\r\n");
		htmlBuilder.append("#HIVEselectshop h1\t{width:73px;height:12px;top:17px;right:17px;}\r\n");
		htmlBuilder.append("#HIVEselectshop h2\t{margin:0 0 8px;padding:0 35px;}\r\n");
		htmlBuilder.append("#HIVEselectshop .inform\t{margin:0 0 22px;padding:0 35px;}\r\n");
		htmlBuilder.append("#HIVEselectshop .notice\t{min-height:35px;padding:9px 35px;}\r\n");
		htmlBuilder.append("#HIVEselectshop .select_shop\t{padding:0 0 0 38px;}\r\n");
		htmlBuilder.append("#HIVEselectshop .select_shop a\t{height:44px;margin-right:11px;line-height:44px;-webkit-border-radius:11px;border-radius:11px;}\r\n");
		htmlBuilder.append("}\r\n");
		htmlBuilder.append("\r\n");
		// Factor 37.5/62.5 = 0.6 (384/640): 228 → 136, so 1rem is 6px here.
		htmlBuilder.append("@media (min-height:384px) and (max-height:399px)\t{\r\n");
		htmlBuilder.append("html\t{font-size:37.5%;}\r\n");
		htmlBuilder.append("\r\n");
		htmlBuilder.append("#HIVEselectshop\t{padding:136px 0 0;background:url('http://cdn.example/markup/img/2015/iap/l_bg_check.png') no-repeat 36px 24px;background-size:84px 95px;}\r\n");
		htmlBuilder.append("#HIVEselectshop h1\t{width:75px;height:13px;top:18px;right:18px;}\r\n");
		htmlBuilder.append("#HIVEselectshop h2\t{margin:0 0 8px;padding:0 36px;}\r\n");
		htmlBuilder.append("#HIVEselectshop .inform\t{margin:0 0 22px;padding:0 36px;}\r\n");
		htmlBuilder.append("#HIVEselectshop .notice\t{min-height:36px;padding:9px 36px;}\r\n");
		htmlBuilder.append("#HIVEselectshop .select_shop\t{padding:0 0 0 39px;}\r\n");
		htmlBuilder.append("#HIVEselectshop .select_shop a\t{height:45px;margin-right:12px;line-height:45px;-webkit-border-radius:12px;border-radius:12px;}\r\n");
		htmlBuilder.append("}\r\n");
		htmlBuilder.append("\r\n");
		// Factor 39.06/62.5 ≈ 0.625 (400/640): 228 → 142, and 76 → 47.
		htmlBuilder.append("@media (min-height:400px) and (max-height:479px)\t{\r\n");
		htmlBuilder.append("html\t{font-size:39.06%;}\r\n");
		htmlBuilder.append("\r\n");
		htmlBuilder.append("#HIVEselectshop\t{padding:142px 0 0;background:url('http://cdn.example/markup/img/2015/iap/l_bg_check.png') no-repeat 37px 25px;background-size:87px 99px;}\r\n");
		htmlBuilder.append("#HIVEselectshop h1\t{width:78px;height:13px;top:18px;right:18px;}\r\n");
		htmlBuilder.append("#HIVEselectshop h2\t{margin:0 0 8px;padding:0 37px;}\r\n");
		htmlBuilder.append("#HIVEselectshop .inform\t{margin:0 0 23px;padding:0 37px;}\r\n");
		htmlBuilder.append("#HIVEselectshop .notice\t{min-height:37px;padding:10px 37px;}\r\n");
		htmlBuilder.append("#HIVEselectshop .select_shop\t{padding:0 0 0 41px;}\r\n");
		htmlBuilder.append("#HIVEselectshop .select_shop a\t{height:47px;margin-right:12px;line-height:47px;-webkit-border-radius:12px;border-radius:12px;}\r\n");
		htmlBuilder.append("}\r\n");
		htmlBuilder.append("\r\n");
		// Factor 0.75 (480/640): 228 × 0.75 = 171 exactly, and 76 × 0.75 = 57.
		htmlBuilder.append("@media (min-height:480px) and (max-height:599px)\t{\r\n");
		htmlBuilder.append("html\t{font-size:46.87%;}\r\n");
		htmlBuilder.append("\r\n");
		htmlBuilder.append("#HIVEselectshop\t{padding:171px 0 0;background:url('http://cdn.example/markup/img/2015/iap/l_bg_check.png') no-repeat 45px 30px;background-size:105px 119px;}\r\n");
		htmlBuilder.append("#HIVEselectshop h1\t{width:94px;height:16px;top:22px;right:22px;}\r\n");
		htmlBuilder.append("#HIVEselectshop h2\t{margin:0 0 10px;padding:0 45px;}\r\n");
		htmlBuilder.append("#HIVEselectshop .inform\t{margin:0 0 28px;padding:0 45px;}\r\n");
		htmlBuilder.append("#HIVEselectshop .notice\t{min-height:45px;padding:12px 45px;}\r\n");
		htmlBuilder.append("#HIVEselectshop .select_shop\t{padding:0 0 0 49px;}\r\n");
		htmlBuilder.append("#HIVEselectshop .select_shop a\t{height:57px;margin-right:15px;line-height:57px;-webkit-border-radius:15px;border-radius:15px;}\r\n");
		htmlBuilder.append("}\r\n");
		htmlBuilder.append("\r\n");
		// Factor ≈ 0.9375 (600/640): 228 → 213. This band covers heights 600 to 719, so a
		// 640px-tall screen is drawn slightly smaller than the base sizes.
		htmlBuilder.append("@media (min-height:600px) and (max-height:719px)\t{\r\n");
		htmlBuilder.append("html\t{font-size:58.59%;}\r\n");
		htmlBuilder.append("\r\n");
		htmlBuilder.append("#HIVEselectshop\t{padding:213px 0 0;background:url('http://cdn.example/markup/img/2015/iap/l_bg_check.png') no-repeat 56px 37px;background-size:131px 149px;}\r\n");
		htmlBuilder.append("#HIVEselectshop h1\t{width:118px;height:20px;top:28px;right:28px;}\r\n");
		htmlBuilder.append("#HIVEselectshop h2\t{margin:0 0 13px;padding:0 56px;}\r\n");
		htmlBuilder.append("#HIVEselectshop .inform\t{margin:0 0 35px;padding:0 56px;}\r\n");
		htmlBuilder.append("#HIVEselectshop .notice\t{min-height:56px;padding:15px 56px;}\r\n");
		htmlBuilder.append("#HIVEselectshop .select_shop\t{padding:0 0 0 61px;}\r\n");
		htmlBuilder.append("#HIVEselectshop .select_shop a\t{height:71px;margin-right:18px;line-height:71px;-webkit-border-radius:18px;border-radius:18px;}\r\n");
		htmlBuilder.append("}\r\n");
		htmlBuilder.append("</style>\r\n");
		// Portrait sheet. It applies in portrait or at an aspect ratio of 13/9 or narrower, and
		// because it comes second it overrides the landscape sheet whenever both match. Its bands
		// key on width rather than height.
		htmlBuilder.append("<style media=\"only screen and (orientation : portrait),(max-aspect-ratio: 13/9)\" >\r\n");
		htmlBuilder.append("@charset \"utf-8\";\r\n");
		htmlBuilder.append("\r\n");
		htmlBuilder.append("/* Example Team. Author : Sample Author 2015-06-12. Edit : Sample Author 2015-06-12 */\r\n");
		htmlBuilder.append("html\t{height:100%;-webkit-text-size-adjust:none;font-size:62.5%;}\r\n");
		// Same layout idea as landscape, but with the portrait background image.
		htmlBuilder.append("body\t\t{height:100%;margin:0;padding:0;font-family:HelveticaNeue, sans-serif;background:#bd1e00 url('http://cdn.example/markup/img/2015/iap/p_bg_body.png') no-repeat 0 0;background-size:100% auto;}\r\n");
		htmlBuilder.append("\r\n");
		// The 344px top padding clears the check image, which starts 66px down and is 219px tall,
		// ending at 285px.
		htmlBuilder.append("#HIVEselectshop\t{width:100%;height:100%;position:relative;margin:0;padding:344px 0 0;background:url('http://cdn.example/markup/img/2015/iap/p_bg_check.png') no-repeat 70px 66px;background-size:194px 219px;-webkit-box-sizing:border-box;box-sizing:border-box;}\r\n");
		htmlBuilder.append("#HIVEselectshop h1\t{width:126px;height:22px;position:absolute;top:30px;right:30px;margin:0;padding:0;color:rgba(0,0,0,0);background:url('http://cdn.example/markup/img/2015/iap/logo_hive.png') no-repeat right top;background-size:100% auto;}\r\n");
		htmlBuilder.append("#HIVEselectshop h2\t{margin:0 0 16px;padding:0 58px;font-size:3.4rem;font-weight:bold;line-height:130%;color:#fff;}\r\n");
		htmlBuilder.append("#HIVEselectshop .inform\t{margin:0 0 78px;padding:0 58px;font-size:2.6rem;line-height:138%;color:#ffa08e;}\r\n");
		// Side padding is 40px here against 60px in landscape. The bottom pinning works the same
		// way.
		htmlBuilder.append("#HIVEselectshop .notice\t{width:100%;min-height:60px;position:absolute;bottom:0;left:0;margin:0;padding:16px 40px;font-size:2.0rem;line-height:140%;color:#fe8169;background-color:#892310;-webkit-box-sizing:border-box;box-sizing:border-box;}\r\n");
		htmlBuilder.append("#HIVEselectshop .select_shop\t{padding:0 70px;}\r\n");
		htmlBuilder.append("#HIVEselectshop .select_shop:after\t{content:'';display:block;overflow:hidden;clear:both;}\r\n");
		// Each link takes 48% of the width, so the two leave a 4% gap between them. Unlike
		// landscape, there is no margin-right; placement comes from the nth-child floats below.
		htmlBuilder.append("#HIVEselectshop .select_shop a\t{width:48%;height:76px;display:block;text-align:center;text-decoration:none;font-weight:bold;font-size:3.2rem;line-height:76px;color:#bd1e00;-webkit-border-radius:20px;border-radius:20px;background-color:#fff;}\r\n");
		// Position follows DOM order: the first anchor in select_shop floats left and the second
		// floats right. Reordering the two anchor lines in the body swaps their sides but not the
		// result each link reports.
		htmlBuilder.append("#HIVEselectshop .select_shop a:nth-child(1)\t{float:left;}\r\n");
		htmlBuilder.append("#HIVEselectshop .select_shop a:nth-child(2)\t{float:right;}\r\n");
		htmlBuilder.append("\r\n");
		// Width bands follow the same scaling as the landscape ones, with a factor equal to the
		// band's minimum width over 640. This band uses 0.5 (320/640), so the 344px padding
		// becomes 172. Widths of 640 and above keep the base sizes.
		htmlBuilder.append("@media (max-width:359px) {\r\n");
		htmlBuilder.append("html\t{font-size:31.25%;}\r\n");
		htmlBuilder.append("\r\n");
		htmlBuilder.append("#HIVEselectshop\t{padding:172px 0 0;background:url('http://cdn.example/markup/img/2015/iap/p_bg_check.png') no-repeat 35px 33px;background-size:97px 109px;}\r\n");
		htmlBuilder.append("#HIVEselectshop h1\t{width:63px;height:11px;top:15px;right:15px;}\r\n");
		htmlBuilder.append("#HIVEselectshop h2\t{margin:0 0 8px;padding:0 29px;}\r\n");
		htmlBuilder.append("#HIVEselectshop .inform\t{margin:0 0 39px;padding:0 29px;}\r\n");
		htmlBuilder.append("#HIVEselectshop .notice\t{min-height:30px;padding:8px 20px;}\r\n");
		htmlBuilder.append("#HIVEselectshop .select_shop\t{padding:0 35px;}\r\n");
		// No width is overridden, so the 48% link width holds at every portrait size; only height,
		// line-height and corner radius shrink.
		htmlBuilder.append("#HIVEselectshop .select_shop a\t{height:38px;line-height:38px;-webkit-border-radius:10px;border-radius:10px;}\r\n");
		htmlBuilder.append("}\r\n");
		htmlBuilder.append("\r\n");
		// Factor ≈ 0.5625 (360/640): 344 × 0.5625 = 193.5, written as 193.
		htmlBuilder.append("@media (min-width:360px) and (max-width:413px)    {\r\n");
		htmlBuilder.append("html\t{font-size:35.16%;}\r\n");
		htmlBuilder.append("\r\n");
		htmlBuilder.append("#HIVEselectshop\t{padding:193px 0 0;background:url('http://cdn.example/markup/img/2015/iap/p_bg_check.png') no-repeat 39px 37px;background-size:109px 123px;}\r\n");
		htmlBuilder.append("#HIVEselectshop h1\t{width:70px;height:12px;top:16px;right:16px;}\r\n");
		htmlBuilder.append("#HIVEselectshop h2\t{margin:0 0 9px;padding:0 32px;}\r\n");
		htmlBuilder.append("#HIVEselectshop .inform\t{margin:0 0 43px;padding:0 32px;}\r\n");
		htmlBuilder.append("#HIVEselectshop .notice\t{min-height:33px;padding:9px 22px;}\r\n");
		htmlBuilder.append("#HIVEselectshop .select_shop\t{padding:0 39px;}\r\n");
		htmlBuilder.append("#HIVEselectshop .select_shop a\t{height:42px;line-height:42px;-webkit-border-radius:11px;border-radius:11px;}\r\n");
		htmlBuilder.append("}\r\n");
		htmlBuilder.append("\r\n");
		// Factor ≈ 0.6469 (414/640): 344 → 222, and 76 → 49.
		htmlBuilder.append("@media (min-width:414px) and (max-width:479px)    {\r\n");
		htmlBuilder.append("html\t{font-size:40.43%;}\r\n");
		htmlBuilder.append("\r\n");
		htmlBuilder.append("#HIVEselectshop\t{padding:222px 0 0;background:url('http://cdn.example/markup/img/2015/iap/p_bg_check.png') no-repeat 45px 42px;background-size:125px 141px;}\r\n");
		htmlBuilder.append("#HIVEselectshop h1\t{width:81px;height:14px;top:19px;right:19px;}\r\n");
		htmlBuilder.append("#HIVEselectshop h2\t{margin:0 0 10px;padding:0 37px;}\r\n");
		htmlBuilder.append("#HIVEselectshop .inform\t{margin:0 0 50px;padding:0 37px;}\r\n");
		htmlBuilder.append("#HIVEselectshop .notice\t{min-height:38px;padding:10px 25px;}\r\n");
		htmlBuilder.append("#HIVEselectshop .select_shop\t{padding:0 45px;}\r\n");
		htmlBuilder.append("#HIVEselectshop .select_shop a\t{height:49px;line-height:49px;-webkit-border-radius:12px;border-radius:12px;}\r\n");
		htmlBuilder.append("}\r\n");
		htmlBuilder.append("\r\n");
		// Factor 0.75 (480/640): 344 × 0.75 = 258 exactly.
		htmlBuilder.append("@media (min-width:480px) and (max-width:599px)    {\r\n");
		htmlBuilder.append("html\t{font-size:46.88%;}\r\n");
		htmlBuilder.append("\r\n");
		htmlBuilder.append("#HIVEselectshop\t{padding:258px 0 0;background:url('http://cdn.example/markup/img/2015/iap/p_bg_check.png') no-repeat 52px 49px;background-size:145px 164px;}\r\n");
		htmlBuilder.append("#HIVEselectshop h1\t{width:94px;height:16px;top:22px;right:22px;}\r\n");
		htmlBuilder.append("#HIVEselectshop h2\t{margin:0 0 12px;padding:0 43px;}\r\n");
		htmlBuilder.append("#HIVEselectshop .inform\t{margin:0 0 58px;padding:0 43px;}\r\n");
		htmlBuilder.append("#HIVEselectshop .notice\t{min-height:45px;padding:12px 30px;}\r\n");
		htmlBuilder.append("#HIVEselectshop .select_shop\t{padding:0 52px;}\r\n");
		htmlBuilder.append("#HIVEselectshop .select_shop a\t{height:57px;line-height:57px;-webkit-border-radius:15px;border-radius:15px;}\r\n");
		htmlBuilder.append("}\r\n");
		htmlBuilder.append("\r\n");
		// Factor ≈ 0.9375 (600/640): 344 → 322. The band stops at 639, so a 640px-wide screen gets
		// the base sizes.
		htmlBuilder.append("@media (min-width:600px) and (max-width:639px)    {\r\n");
		htmlBuilder.append("html\t{font-size:58.59%;}\r\n");
		htmlBuilder.append("\r\n");
		htmlBuilder.append("#HIVEselectshop\t{padding:322px 0 0;background:url('http://cdn.example/markup/img/2015/iap/p_bg_check.png') no-repeat 65px 61px;background-size:181px 205px;}\r\n");
		htmlBuilder.append("#HIVEselectshop h1\t{width:118px;height:20px;top:28px;right:28px;}\r\n");
		htmlBuilder.append("#HIVEselectshop h2\t{margin:0 0 15px;padding:0 54px;}\r\n");
		htmlBuilder.append("#HIVEselectshop .inform\t{margin:0 0 73px;padding:0 54px;}\r\n");
		htmlBuilder.append("#HIVEselectshop .notice\t{min-height:56px;padding:15px 37px;}\r\n");
		htmlBuilder.append("#HIVEselectshop .select_shop\t{padding:0 65px;}\r\n");
		htmlBuilder.append("#HIVEselectshop .select_shop a\t{height:71px;line-height:71px;-webkit-border-radius:18px;border-radius:18px;}\r\n");
		htmlBuilder.append("}\r\n");
		htmlBuilder.append("</style>\r\n");
		htmlBuilder.append("<title> HIVE </title>\r\n");
		htmlBuilder.append("</head>\r\n");
		htmlBuilder.append("\r\n");
		htmlBuilder.append("<body>\r\n");
		htmlBuilder.append("<div id=\"HIVEselectshop\">\r\n");
		// The word stays in the markup, but the h1 rule colours it fully transparent, so only the
		// logo image is seen.
		htmlBuilder.append("\t<h1>HIVE</h1>\r\n");
		// The heading comes from row 1 of the table.
		htmlBuilder.append("\t<h2>").append(selectShopGuideString).append("</h2>\r\n");
		// Rows 2 and 3 are joined with one ASCII space, which is added even for the Chinese and
		// Japanese columns whose sentences do not normally use spaces.
		htmlBuilder.append("\t<p class=\"inform\">").append(lebiShopEnableString).append(" ").append(moreEnableString).append("</p>\r\n");
		htmlBuilder.append("\t<div class=\"select_shop\">\r\n");
		// The choice travels in the custom-scheme URL's result query value, not in the visible
		// label. Translating or changing a label therefore does not change what a tap reports,
		// while changing the URL does.
		htmlBuilder.append("\t\t<a href=\"").append("c2s://marketSelectResult?result=lebi").append("\">").append(lebiString).append("</a>\r\n");
		// The second link differs from the first only in its result value. Both use the same host
		// and path, so a handler must read the query to tell them apart.
		htmlBuilder.append("\t\t<a href=\"").append("c2s://marketSelectResult?result=google").append("\">").append(googleString).append("</a>\r\n");
		htmlBuilder.append("\t</div>\r\n");
		// The notice text is row 6, shown in the bar pinned to the bottom of the page.
		htmlBuilder.append("\t<p class=\"notice\">").append(settingsString).append("</p>\r\n");
		htmlBuilder.append("</div>\r\n");
		htmlBuilder.append("</body>\r\n");
		// The closing tag is the only line appended without a trailing CRLF.
		htmlBuilder.append("</html>");

		return htmlBuilder.toString();
	}

	/**
	 * Returns the full page for one language and never returns null. The language argument may be
	 * null or any case, because it is lowercased and null becomes "". For example, "EN" becomes
	 * "en" and resolves to column 0. "zh-TW" becomes "zh-tw", which matches no code, so the device
	 * language decides instead.
	 */
	protected static String getShowPaymentLocalHTMLSource(Context context, String language) {
		// Device language and country are read from the module's data, and either may be null. The
		// nulls are turned into "" below, so selectLanguage never has to handle null here.
		String systemLanguage = ModuleManager.getDatas(context).getLanguage();
		String systemCountry = ModuleManager.getDatas(context).getCountry();

		// Locale.US gives locale-independent lowercasing. Under a Turkish default locale,
		// "IT".toLowerCase() would yield a dotless ı and fail to match "it".
		language = (language != null) ? language.toLowerCase(Locale.US) : "";
		systemLanguage = (systemLanguage != null) ? systemLanguage.toLowerCase(Locale.US) : "";
		systemCountry = (systemCountry != null) ? systemCountry.toLowerCase(Locale.US) : "";

		// Both attempts use the device country, even for an explicitly requested language. An app
		// asking for "zh" on a device whose country is "hk" gets column 6, while the same request
		// on a device with country "cn" or "" gets column 5.
		int languageIndex = HiveIAPWordCatalog.selectLanguage(language, systemCountry);

		// Second attempt: the device language, tried only when the requested one is unknown or
		// empty.
		if (languageIndex == -1)
			languageIndex = HiveIAPWordCatalog.selectLanguage(systemLanguage, systemCountry);

		// When neither language matches, column 0 is used. For example, requested "pl" on a device
		// set to "nl" ends up in English.
		if (languageIndex == -1) {
			// If not support language and country, set English.
			languageIndex = 0;
		}

		// Each cell falls back to column 0 when it is null or empty, according to
		// TextUtils.isEmpty. As the table stands, no cell is empty. languageIndex is always within
		// 0 to 15 at this point, which fits every 16-column row; a shorter row would throw
		// ArrayIndexOutOfBoundsException.
		String selectShopString = TextUtils.isEmpty(HiveIAPWordCatalog.hiveIAPWordCatalogArray[0][languageIndex])
									? HiveIAPWordCatalog.hiveIAPWordCatalogArray[0][0]
									: HiveIAPWordCatalog.hiveIAPWordCatalogArray[0][languageIndex];
		// The row 1 cell becomes the page heading.
		String selectShopGuideString = TextUtils.isEmpty(HiveIAPWordCatalog.hiveIAPWordCatalogArray[1][languageIndex])
									   ? HiveIAPWordCatalog.hiveIAPWordCatalogArray[1][0]
									   : HiveIAPWordCatalog.hiveIAPWordCatalogArray[1][languageIndex];
		// Rows 2 and 3 are read separately and later printed as one paragraph.
		String lebiShopEnableString = TextUtils.isEmpty(HiveIAPWordCatalog.hiveIAPWordCatalogArray[2][languageIndex])
									  ? HiveIAPWordCatalog.hiveIAPWordCatalogArray[2][0]
									  : HiveIAPWordCatalog.hiveIAPWordCatalogArray[2][languageIndex];
		String moreEnableString = TextUtils.isEmpty(HiveIAPWordCatalog.hiveIAPWordCatalogArray[3][languageIndex])
								  ? HiveIAPWordCatalog.hiveIAPWordCatalogArray[3][0]
								  : HiveIAPWordCatalog.hiveIAPWordCatalogArray[3][languageIndex];
		// Rows 4 and 5 supply the two button labels. Most columns repeat the same label, but the
		// per-language lookup still applies.
		String lebiString = TextUtils.isEmpty(HiveIAPWordCatalog.hiveIAPWordCatalogArray[4][languageIndex])
							? HiveIAPWordCatalog.hiveIAPWordCatalogArray[4][0]
							: HiveIAPWordCatalog.hiveIAPWordCatalogArray[4][languageIndex];
		String googleString = TextUtils.isEmpty(HiveIAPWordCatalog.hiveIAPWordCatalogArray[5][languageIndex])
							? HiveIAPWordCatalog.hiveIAPWordCatalogArray[5][0]
							: HiveIAPWordCatalog.hiveIAPWordCatalogArray[5][languageIndex];
		// The row 6 cell becomes the notice text at the bottom of the page.
		String settingsString = TextUtils.isEmpty(HiveIAPWordCatalog.hiveIAPWordCatalogArray[6][languageIndex])
								? HiveIAPWordCatalog.hiveIAPWordCatalogArray[6][0]
								: HiveIAPWordCatalog.hiveIAPWordCatalogArray[6][languageIndex];

		// Arguments are positional and all Strings, so this order must match createHTMLSource's
		// parameter list exactly.
		return createHTMLSource(selectShopString, selectShopGuideString, lebiShopEnableString, moreEnableString,
								lebiString, googleString, settingsString);
	}

	/**
	 * Returns a column index from 0x00 to 0x0F, or -1 when nothing matches; an empty string also
	 * gives -1. The country matters only for "zh". Indonesian accepts both "id" and "in" because
	 * older Java Locale versions report Indonesian as "in", so a device language read from such a
	 * Locale can arrive either way.
	 */
	private static int selectLanguage(String language, String country) {
		// Columns are picked by an exact match on a lowercase code, so a full tag such as "en_us"
		// or "zh-tw" returns -1. Each index returned here must equal that language's column in
		// every row of hiveIAPWordCatalogArray, so inserting a column means renumbering every case
		// after it. For "zh" the country alone decides: "tw" or "hk" gives column 6, and any other
		// country, including "", gives column 5.
		return TextUtils.equals(language, "en") ? 0x00
			   : TextUtils.equals(language, "ko") ? 0x01
			   : TextUtils.equals(language, "fr") ? 0x02
			   : TextUtils.equals(language, "de") ? 0x03
			   : TextUtils.equals(language, "ja") ? 0x04
			   : TextUtils.equals(language, "zh") ? (TextUtils.equals(country, "tw") || TextUtils.equals(country, "hk") ? 0x06 : 0x05)
			   : TextUtils.equals(language, "ru") ? 0x07
			   : TextUtils.equals(language, "es") ? 0x08
			   : TextUtils.equals(language, "pt") ? 0x09
			   : TextUtils.equals(language, "id") || TextUtils.equals(language, "in") ? 0x0A
			   : TextUtils.equals(language, "ms") ? 0x0B
			   : TextUtils.equals(language, "vi") ? 0x0C
			   : TextUtils.equals(language, "th") ? 0x0D
			   : TextUtils.equals(language, "it") ? 0x0E
			   : TextUtils.equals(language, "tr") ? 0x0F
			   : -1;
	}
}
