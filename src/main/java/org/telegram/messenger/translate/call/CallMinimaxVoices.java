/*
 * Holds a fixed catalog of preset MiniMax voices, each tagged with a language code, and answers
 * lookups against it for call playback. A static initializer builds the unmodifiable voice list
 * and a map from language code to a male/female default pair, and every method afterwards only
 * reads them, so once the class has loaded no call order is needed. resolveVoiceLangs turns a
 * requested language into an ordered list of catalog codes; voicesForLang filters the list with it
 * and defaultVoice picks a gendered default from it. normalizeVoiceId keeps only catalog ids, and
 * labelForId maps ids back to labels.
 */
package org.telegram.messenger.translate.call;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;

/**
 * MiniMax preset voice catalog. Per-language groups; UI picks playback-language list.
 */
public abstract class CallMinimaxVoices {

    /**
     * Immutable catalog entry. It does not override equals or hashCode, so every lookup in this
     * class compares the id string rather than Voice instances.
     */
    public static final class Voice {
        /**
         * Identifier matched by exact, case-sensitive String.equals in every lookup here. Several
         * ids contain spaces, parentheses or mixed case, and those characters are part of the key.
         */
        public final String id;
        /**
         * Display text returned by labelForId. Labels repeat across languages (for example "Calm
         * Lady" appears under both ja and ko), so a label does not identify a voice on its own.
         */
        public final String label;
        /**
         * Catalog language code that the output of resolveVoiceLangs is matched against. In this
         * catalog it is always a bare code such as "zh", "yue" or "pt", never a region-qualified
         * tag.
         */
        public final String lang;

        /**
         * Stores the arguments as given without checking them; every entry of ALL is created in
         * the static initializer below.
         */
        public Voice(String id, String label, String lang) {
            this.id = id;
            this.label = label;
            this.lang = lang;
        }
    }

    /**
     * Every known voice in insertion order, exposed as an unmodifiable view. The order matters:
     * voicesForLang returns matches in this order, and the fallback in defaultVoice takes the
     * first of them, so moving a block of entries changes which voice a fallback yields.
     */
    public static final List<Voice> ALL;

    /**
     * Maps a catalog language code to a two-element array holding the male default at index 0 and
     * the female default at index 1, as read by defaultVoice. Each id is checked against ALL
     * before use, so an entry naming an id absent from the catalog is skipped rather than
     * returned.
     */
    private static final Map<String, String[]> DEFAULTS_BY_LANG;

    static {
        // The catalog is filled into a local list first and published through ALL only once it is
        // complete, so no reader ever sees a partially built catalog.
        List<Voice> all = new ArrayList<>();
        // Mandarin entries are tagged "zh" and come first in the list, which is why mixed-language
        // results from voicesForLang start with them.
        all.add(new Voice("male-qn-qingse", "青涩青年音色", "zh"));
        all.add(new Voice("male-qn-jingying", "精英青年音色", "zh"));
        all.add(new Voice("male-qn-badao", "霸道青年音色", "zh"));
        all.add(new Voice("male-qn-daxuesheng", "青年大学生音色", "zh"));
        all.add(new Voice("female-shaonv", "少女音色", "zh"));
        all.add(new Voice("female-yujie", "御姐音色", "zh"));
        all.add(new Voice("female-chengshu", "成熟女性音色", "zh"));
        all.add(new Voice("female-tianmei", "甜美女性音色", "zh"));
        // These ids repeat the ones above with a -jingpin suffix. They are separate catalog
        // entries, and the defaults map uses only the suffix-free forms.
        all.add(new Voice("male-qn-qingse-jingpin", "青涩青年音色-beta", "zh"));
        all.add(new Voice("male-qn-jingying-jingpin", "精英青年音色-beta", "zh"));
        all.add(new Voice("male-qn-badao-jingpin", "霸道青年音色-beta", "zh"));
        all.add(new Voice("male-qn-daxuesheng-jingpin", "青年大学生音色-beta", "zh"));
        all.add(new Voice("female-shaonv-jingpin", "少女音色-beta", "zh"));
        all.add(new Voice("female-yujie-jingpin", "御姐音色-beta", "zh"));
        all.add(new Voice("female-chengshu-jingpin", "成熟女性音色-beta", "zh"));
        all.add(new Voice("female-tianmei-jingpin", "甜美女性音色-beta", "zh"));
        all.add(new Voice("clever_boy", "聪明男童", "zh"));
        all.add(new Voice("cute_boy", "可爱男童", "zh"));
        all.add(new Voice("lovely_girl", "萌萌女童", "zh"));
        all.add(new Voice("cartoon_pig", "卡通猪小琪", "zh"));
        all.add(new Voice("bingjiao_didi", "病娇弟弟", "zh"));
        all.add(new Voice("junlang_nanyou", "俊朗男友", "zh"));
        all.add(new Voice("chunzhen_xuedi", "纯真学弟", "zh"));
        all.add(new Voice("lengdan_xiongzhang", "冷淡学长", "zh"));
        all.add(new Voice("badao_shaoye", "霸道少爷", "zh"));
        all.add(new Voice("tianxin_xiaoling", "甜心小玲", "zh"));
        all.add(new Voice("qiaopi_mengmei", "俏皮萌妹", "zh"));
        all.add(new Voice("wumei_yujie", "妩媚御姐", "zh"));
        all.add(new Voice("diadia_xuemei", "嗲嗲学妹", "zh"));
        all.add(new Voice("danya_xuejie", "淡雅学姐", "zh"));
        // Ids from here on contain spaces and parentheses. normalizeVoiceId trims only the ends of
        // a saved value, so these inner characters survive and still match.
        all.add(new Voice("Chinese (Mandarin)_Reliable_Executive", "沉稳高管", "zh"));
        all.add(new Voice("Chinese (Mandarin)_News_Anchor", "新闻女声", "zh"));
        all.add(new Voice("Chinese (Mandarin)_Mature_Woman", "傲娇御姐", "zh"));
        all.add(new Voice("Chinese (Mandarin)_Unrestrained_Young_Man", "不羁青年", "zh"));
        all.add(new Voice("Arrogant_Miss", "嚣张小姐", "zh"));
        all.add(new Voice("Robot_Armor", "机械战甲", "zh"));
        all.add(new Voice("Chinese (Mandarin)_Kind-hearted_Auntie", "热心大婶", "zh"));
        all.add(new Voice("Chinese (Mandarin)_HK_Flight_Attendant", "港普空姐", "zh"));
        all.add(new Voice("Chinese (Mandarin)_Humorous_Elder", "搞笑大爷", "zh"));
        all.add(new Voice("Chinese (Mandarin)_Gentleman", "温润男声", "zh"));
        all.add(new Voice("Chinese (Mandarin)_Warm_Bestie", "温暖闺蜜", "zh"));
        all.add(new Voice("Chinese (Mandarin)_Male_Announcer", "播报男声", "zh"));
        all.add(new Voice("Chinese (Mandarin)_Sweet_Lady", "甜美女声", "zh"));
        all.add(new Voice("Chinese (Mandarin)_Southern_Young_Man", "南方小哥", "zh"));
        all.add(new Voice("Chinese (Mandarin)_Wise_Women", "阅历姐姐", "zh"));
        all.add(new Voice("Chinese (Mandarin)_Gentle_Youth", "温润青年", "zh"));
        all.add(new Voice("Chinese (Mandarin)_Warm_Girl", "温暖少女", "zh"));
        all.add(new Voice("Chinese (Mandarin)_Kind-hearted_Elder", "花甲奶奶", "zh"));
        all.add(new Voice("Chinese (Mandarin)_Cute_Spirit", "憨憨萌兽", "zh"));
        all.add(new Voice("Chinese (Mandarin)_Radio_Host", "电台男主播", "zh"));
        all.add(new Voice("Chinese (Mandarin)_Lyrical_Voice", "抒情男声", "zh"));
        all.add(new Voice("Chinese (Mandarin)_Straightforward_Boy", "率真弟弟", "zh"));
        all.add(new Voice("Chinese (Mandarin)_Sincere_Adult", "真诚青年", "zh"));
        all.add(new Voice("Chinese (Mandarin)_Gentle_Senior", "温柔学姐", "zh"));
        all.add(new Voice("Chinese (Mandarin)_Stubborn_Friend", "嘴硬竹马", "zh"));
        all.add(new Voice("Chinese (Mandarin)_Crisp_Girl", "清脆少女", "zh"));
        all.add(new Voice("Chinese (Mandarin)_Pure-hearted_Boy", "清澈邻家弟弟", "zh"));
        all.add(new Voice("Chinese (Mandarin)_Soft_Girl", "柔和少女", "zh"));
        // The Cantonese host ids open with a full-width parenthesis and close with an ASCII one.
        // The yue defaults entry repeats exactly these characters, and an edit must keep both in
        // step because matching uses String.equals.
        all.add(new Voice("Cantonese_ProfessionalHost（F)", "专业女主持", "yue"));
        all.add(new Voice("Cantonese_GentleLady", "温柔女声", "yue"));
        all.add(new Voice("Cantonese_ProfessionalHost（M)", "专业男主持", "yue"));
        all.add(new Voice("Cantonese_PlayfulMan", "活泼男声", "yue"));
        all.add(new Voice("Cantonese_CuteGirl", "可爱女孩", "yue"));
        all.add(new Voice("Cantonese_KindWoman", "善良女声", "yue"));
        // English voices are tagged "en". A "ms" request also reaches them, because
        // resolveVoiceLangs maps it to en and then zh.
        all.add(new Voice("Santa_Claus", "Santa Claus", "en"));
        all.add(new Voice("Grinch", "Grinch", "en"));
        all.add(new Voice("Rudolph", "Rudolph", "en"));
        all.add(new Voice("Arnold", "Arnold", "en"));
        all.add(new Voice("Charming_Santa", "Charming Santa", "en"));
        all.add(new Voice("Charming_Lady", "Charming Lady", "en"));
        all.add(new Voice("Sweet_Girl", "Sweet Girl", "en"));
        all.add(new Voice("Cute_Elf", "Cute Elf", "en"));
        all.add(new Voice("Attractive_Girl", "Attractive Girl", "en"));
        all.add(new Voice("Serene_Woman", "Serene Woman", "en"));
        all.add(new Voice("English_Trustworthy_Man", "Trustworthy Man", "en"));
        all.add(new Voice("English_Graceful_Lady", "Graceful Lady", "en"));
        all.add(new Voice("English_Aussie_Bloke", "Aussie Bloke", "en"));
        all.add(new Voice("English_Whispering_girl", "Whispering girl", "en"));
        all.add(new Voice("English_Diligent_Man", "Diligent Man", "en"));
        all.add(new Voice("English_Gentle-voiced_man", "Gentle-voiced man", "en"));
        all.add(new Voice("Japanese_IntellectualSenior", "Intellectual Senior", "ja"));
        all.add(new Voice("Japanese_DecisivePrincess", "Decisive Princess", "ja"));
        all.add(new Voice("Japanese_LoyalKnight", "Loyal Knight", "ja"));
        all.add(new Voice("Japanese_DominantMan", "Dominant Man", "ja"));
        all.add(new Voice("Japanese_SeriousCommander", "Serious Commander", "ja"));
        all.add(new Voice("Japanese_ColdQueen", "Cold Queen", "ja"));
        all.add(new Voice("Japanese_DependableWoman", "Dependable Woman", "ja"));
        all.add(new Voice("Japanese_GentleButler", "Gentle Butler", "ja"));
        all.add(new Voice("Japanese_KindLady", "Kind Lady", "ja"));
        all.add(new Voice("Japanese_CalmLady", "Calm Lady", "ja"));
        all.add(new Voice("Japanese_OptimisticYouth", "Optimistic Youth", "ja"));
        all.add(new Voice("Japanese_GenerousIzakayaOwner", "Generous Izakaya Owner", "ja"));
        all.add(new Voice("Japanese_SportyStudent", "Sporty Student", "ja"));
        all.add(new Voice("Japanese_InnocentBoy", "Innocent Boy", "ja"));
        all.add(new Voice("Japanese_GracefulMaiden", "Graceful Maiden", "ja"));
        all.add(new Voice("Korean_SweetGirl", "Sweet Girl", "ko"));
        all.add(new Voice("Korean_CheerfulBoyfriend", "Cheerful Boyfriend", "ko"));
        all.add(new Voice("Korean_EnchantingSister", "Enchanting Sister", "ko"));
        all.add(new Voice("Korean_ShyGirl", "Shy Girl", "ko"));
        all.add(new Voice("Korean_ReliableSister", "Reliable Sister", "ko"));
        all.add(new Voice("Korean_StrictBoss", "Strict Boss", "ko"));
        all.add(new Voice("Korean_SassyGirl", "Sassy Girl", "ko"));
        all.add(new Voice("Korean_ChildhoodFriendGirl", "Childhood Friend Girl", "ko"));
        all.add(new Voice("Korean_PlayboyCharmer", "Playboy Charmer", "ko"));
        all.add(new Voice("Korean_ElegantPrincess", "Elegant Princess", "ko"));
        all.add(new Voice("Korean_BraveFemaleWarrior", "Brave Female Warrior", "ko"));
        all.add(new Voice("Korean_BraveYouth", "Brave Youth", "ko"));
        all.add(new Voice("Korean_CalmLady", "Calm Lady", "ko"));
        all.add(new Voice("Korean_EnthusiasticTeen", "Enthusiastic Teen", "ko"));
        all.add(new Voice("Korean_SoothingLady", "Soothing Lady", "ko"));
        all.add(new Voice("Korean_IntellectualSenior", "Intellectual Senior", "ko"));
        all.add(new Voice("Korean_LonelyWarrior", "Lonely Warrior", "ko"));
        all.add(new Voice("Korean_MatureLady", "Mature Lady", "ko"));
        all.add(new Voice("Korean_InnocentBoy", "Innocent Boy", "ko"));
        all.add(new Voice("Korean_CharmingSister", "Charming Sister", "ko"));
        all.add(new Voice("Korean_AthleticStudent", "Athletic Student", "ko"));
        all.add(new Voice("Korean_BraveAdventurer", "Brave Adventurer", "ko"));
        all.add(new Voice("Korean_CalmGentleman", "Calm Gentleman", "ko"));
        all.add(new Voice("Korean_WiseElf", "Wise Elf", "ko"));
        all.add(new Voice("Korean_CheerfulCoolJunior", "Cheerful Cool Junior", "ko"));
        all.add(new Voice("Korean_DecisiveQueen", "Decisive Queen", "ko"));
        all.add(new Voice("Korean_ColdYoungMan", "Cold Young Man", "ko"));
        all.add(new Voice("Korean_MysteriousGirl", "Mysterious Girl", "ko"));
        all.add(new Voice("Korean_QuirkyGirl", "Quirky Girl", "ko"));
        all.add(new Voice("Korean_ConsiderateSenior", "Considerate Senior", "ko"));
        all.add(new Voice("Korean_CheerfulLittleSister", "Cheerful Little Sister", "ko"));
        all.add(new Voice("Korean_DominantMan", "Dominant Man", "ko"));
        all.add(new Voice("Korean_AirheadedGirl", "Airheaded Girl", "ko"));
        all.add(new Voice("Korean_ReliableYouth", "Reliable Youth", "ko"));
        all.add(new Voice("Korean_FriendlyBigSister", "Friendly Big Sister", "ko"));
        all.add(new Voice("Korean_GentleBoss", "Gentle Boss", "ko"));
        all.add(new Voice("Korean_ColdGirl", "Cold Girl", "ko"));
        all.add(new Voice("Korean_HaughtyLady", "Haughty Lady", "ko"));
        all.add(new Voice("Korean_CharmingElderSister", "Charming Elder Sister", "ko"));
        all.add(new Voice("Korean_IntellectualMan", "Intellectual Man", "ko"));
        all.add(new Voice("Korean_CaringWoman", "Caring Woman", "ko"));
        all.add(new Voice("Korean_WiseTeacher", "Wise Teacher", "ko"));
        all.add(new Voice("Korean_ConfidentBoss", "Confident Boss", "ko"));
        all.add(new Voice("Korean_AthleticGirl", "Athletic Girl", "ko"));
        all.add(new Voice("Korean_PossessiveMan", "Possessive Man", "ko"));
        all.add(new Voice("Korean_GentleWoman", "Gentle Woman", "ko"));
        all.add(new Voice("Korean_CockyGuy", "Cocky Guy", "ko"));
        all.add(new Voice("Korean_ThoughtfulWoman", "Thoughtful Woman", "ko"));
        all.add(new Voice("Korean_OptimisticYouth", "Optimistic Youth", "ko"));
        all.add(new Voice("Spanish_SereneWoman", "Serene Woman", "es"));
        all.add(new Voice("Spanish_MaturePartner", "Mature Partner", "es"));
        all.add(new Voice("Spanish_CaptivatingStoryteller", "Captivating Storyteller", "es"));
        all.add(new Voice("Spanish_Narrator", "Narrator", "es"));
        all.add(new Voice("Spanish_WiseScholar", "Wise Scholar", "es"));
        all.add(new Voice("Spanish_Kind-heartedGirl", "Kind-hearted Girl", "es"));
        all.add(new Voice("Spanish_DeterminedManager", "Determined Manager", "es"));
        all.add(new Voice("Spanish_BossyLeader", "Bossy Leader", "es"));
        all.add(new Voice("Spanish_ReservedYoungMan", "Reserved Young Man", "es"));
        all.add(new Voice("Spanish_ConfidentWoman", "Confident Woman", "es"));
        all.add(new Voice("Spanish_ThoughtfulMan", "Thoughtful Man", "es"));
        all.add(new Voice("Spanish_Strong-WilledBoy", "Strong-willed Boy", "es"));
        all.add(new Voice("Spanish_SophisticatedLady", "Sophisticated Lady", "es"));
        all.add(new Voice("Spanish_RationalMan", "Rational Man", "es"));
        all.add(new Voice("Spanish_AnimeCharacter", "Anime Character", "es"));
        all.add(new Voice("Spanish_Deep-tonedMan", "Deep-toned Man", "es"));
        all.add(new Voice("Spanish_Fussyhostess", "Fussy hostess", "es"));
        all.add(new Voice("Spanish_SincereTeen", "Sincere Teen", "es"));
        all.add(new Voice("Spanish_FrankLady", "Frank Lady", "es"));
        all.add(new Voice("Spanish_Comedian", "Comedian", "es"));
        all.add(new Voice("Spanish_Debator", "Debator", "es"));
        all.add(new Voice("Spanish_ToughBoss", "Tough Boss", "es"));
        all.add(new Voice("Spanish_Wiselady", "Wise Lady", "es"));
        all.add(new Voice("Spanish_Steadymentor", "Steady Mentor", "es"));
        all.add(new Voice("Spanish_Jovialman", "Jovial Man", "es"));
        all.add(new Voice("Spanish_SantaClaus", "Santa Claus", "es"));
        all.add(new Voice("Spanish_Rudolph", "Rudolph", "es"));
        all.add(new Voice("Spanish_Intonategirl", "Intonate Girl", "es"));
        all.add(new Voice("Spanish_Arnold", "Arnold", "es"));
        all.add(new Voice("Spanish_Ghost", "Ghost", "es"));
        all.add(new Voice("Spanish_HumorousElder", "Humorous Elder", "es"));
        all.add(new Voice("Spanish_EnergeticBoy", "Energetic Boy", "es"));
        all.add(new Voice("Spanish_WhimsicalGirl", "Whimsical Girl", "es"));
        all.add(new Voice("Spanish_StrictBoss", "Strict Boss", "es"));
        all.add(new Voice("Spanish_ReliableMan", "Reliable Man", "es"));
        all.add(new Voice("Spanish_SereneElder", "Serene Elder", "es"));
        all.add(new Voice("Spanish_AngryMan", "Angry Man", "es"));
        all.add(new Voice("Spanish_AssertiveQueen", "Assertive Queen", "es"));
        all.add(new Voice("Spanish_CaringGirlfriend", "Caring Girlfriend", "es"));
        all.add(new Voice("Spanish_PowerfulSoldier", "Powerful Soldier", "es"));
        all.add(new Voice("Spanish_PassionateWarrior", "Passionate Warrior", "es"));
        all.add(new Voice("Spanish_ChattyGirl", "Chatty Girl", "es"));
        all.add(new Voice("Spanish_RomanticHusband", "Romantic Husband", "es"));
        all.add(new Voice("Spanish_CompellingGirl", "Compelling Girl", "es"));
        all.add(new Voice("Spanish_PowerfulVeteran", "Powerful Veteran", "es"));
        all.add(new Voice("Spanish_SensibleManager", "Sensible Manager", "es"));
        all.add(new Voice("Spanish_ThoughtfulLady", "Thoughtful Lady", "es"));
        all.add(new Voice("Portuguese_SentimentalLady", "Sentimental Lady", "pt"));
        all.add(new Voice("Portuguese_BossyLeader", "Bossy Leader", "pt"));
        all.add(new Voice("Portuguese_Wiselady", "Wise lady", "pt"));
        all.add(new Voice("Portuguese_Strong-WilledBoy", "Strong-willed Boy", "pt"));
        all.add(new Voice("Portuguese_Deep-VoicedGentleman", "Deep-voiced Gentleman", "pt"));
        all.add(new Voice("Portuguese_UpsetGirl", "Upset Girl", "pt"));
        all.add(new Voice("Portuguese_PassionateWarrior", "Passionate Warrior", "pt"));
        all.add(new Voice("Portuguese_AnimeCharacter", "Anime Character", "pt"));
        all.add(new Voice("Portuguese_ConfidentWoman", "Confident Woman", "pt"));
        all.add(new Voice("Portuguese_AngryMan", "Angry Man", "pt"));
        all.add(new Voice("Portuguese_CaptivatingStoryteller", "Captivating Storyteller", "pt"));
        all.add(new Voice("Portuguese_Godfather", "Godfather", "pt"));
        all.add(new Voice("Portuguese_ReservedYoungMan", "Reserved Young Man", "pt"));
        all.add(new Voice("Portuguese_SmartYoungGirl", "Smart Young Girl", "pt"));
        all.add(new Voice("Portuguese_Kind-heartedGirl", "Kind-hearted Girl", "pt"));
        all.add(new Voice("Portuguese_Pompouslady", "Pompous lady", "pt"));
        all.add(new Voice("Portuguese_Grinch", "Grinch", "pt"));
        all.add(new Voice("Portuguese_Debator", "Debator", "pt"));
        all.add(new Voice("Portuguese_SweetGirl", "Sweet Girl", "pt"));
        all.add(new Voice("Portuguese_AttractiveGirl", "Attractive Girl", "pt"));
        all.add(new Voice("Portuguese_ThoughtfulMan", "Thoughtful Man", "pt"));
        all.add(new Voice("Portuguese_PlayfulGirl", "Playful Girl", "pt"));
        all.add(new Voice("Portuguese_GorgeousLady", "Gorgeous Lady", "pt"));
        all.add(new Voice("Portuguese_LovelyLady", "Lovely Lady", "pt"));
        all.add(new Voice("Portuguese_SereneWoman", "Serene Woman", "pt"));
        all.add(new Voice("Portuguese_SadTeen", "Sad Teen", "pt"));
        all.add(new Voice("Portuguese_MaturePartner", "Mature Partner", "pt"));
        all.add(new Voice("Portuguese_Comedian", "Comedian", "pt"));
        all.add(new Voice("Portuguese_NaughtySchoolgirl", "Naughty Schoolgirl", "pt"));
        all.add(new Voice("Portuguese_Narrator", "Narrator", "pt"));
        all.add(new Voice("Portuguese_ToughBoss", "Tough Boss", "pt"));
        all.add(new Voice("Portuguese_Fussyhostess", "Fussy hostess", "pt"));
        all.add(new Voice("Portuguese_Dramatist", "Dramatist", "pt"));
        all.add(new Voice("Portuguese_Steadymentor", "Steady Mentor", "pt"));
        all.add(new Voice("Portuguese_Jovialman", "Jovial Man", "pt"));
        all.add(new Voice("Portuguese_CharmingQueen", "Charming Queen", "pt"));
        all.add(new Voice("Portuguese_SantaClaus", "Santa Claus", "pt"));
        all.add(new Voice("Portuguese_Rudolph", "Rudolph", "pt"));
        all.add(new Voice("Portuguese_Arnold", "Arnold", "pt"));
        all.add(new Voice("Portuguese_CharmingSanta", "Charming Santa", "pt"));
        all.add(new Voice("Portuguese_CharmingLady", "Charming Lady", "pt"));
        all.add(new Voice("Portuguese_Ghost", "Ghost", "pt"));
        all.add(new Voice("Portuguese_HumorousElder", "Humorous Elder", "pt"));
        all.add(new Voice("Portuguese_CalmLeader", "Calm Leader", "pt"));
        all.add(new Voice("Portuguese_GentleTeacher", "Gentle Teacher", "pt"));
        all.add(new Voice("Portuguese_EnergeticBoy", "Energetic Boy", "pt"));
        all.add(new Voice("Portuguese_ReliableMan", "Reliable Man", "pt"));
        all.add(new Voice("Portuguese_SereneElder", "Serene Elder", "pt"));
        all.add(new Voice("Portuguese_GrimReaper", "Grim Reaper", "pt"));
        all.add(new Voice("Portuguese_AssertiveQueen", "Assertive Queen", "pt"));
        all.add(new Voice("Portuguese_WhimsicalGirl", "Whimsical Girl", "pt"));
        all.add(new Voice("Portuguese_StressedLady", "Stressed Lady", "pt"));
        all.add(new Voice("Portuguese_FriendlyNeighbor", "Friendly Neighbor", "pt"));
        all.add(new Voice("Portuguese_CaringGirlfriend", "Caring Girlfriend", "pt"));
        all.add(new Voice("Portuguese_PowerfulSoldier", "Powerful Soldier", "pt"));
        all.add(new Voice("Portuguese_FascinatingBoy", "Fascinating Boy", "pt"));
        all.add(new Voice("Portuguese_RomanticHusband", "Romantic Husband", "pt"));
        all.add(new Voice("Portuguese_StrictBoss", "Strict Boss", "pt"));
        all.add(new Voice("Portuguese_InspiringLady", "Inspiring Lady", "pt"));
        all.add(new Voice("Portuguese_PlayfulSpirit", "Playful Spirit", "pt"));
        all.add(new Voice("Portuguese_ElegantGirl", "Elegant Girl", "pt"));
        all.add(new Voice("Portuguese_CompellingGirl", "Compelling Girl", "pt"));
        all.add(new Voice("Portuguese_PowerfulVeteran", "Powerful Veteran", "pt"));
        all.add(new Voice("Portuguese_SensibleManager", "Sensible Manager", "pt"));
        all.add(new Voice("Portuguese_ThoughtfulLady", "Thoughtful Lady", "pt"));
        all.add(new Voice("Portuguese_TheatricalActor", "Theatrical Actor", "pt"));
        all.add(new Voice("Portuguese_FragileBoy", "Fragile Boy", "pt"));
        all.add(new Voice("Portuguese_ChattyGirl", "Chatty Girl", "pt"));
        all.add(new Voice("Portuguese_Conscientiousinstructor", "Conscientious Instructor", "pt"));
        all.add(new Voice("Portuguese_RationalMan", "Rational Man", "pt"));
        all.add(new Voice("Portuguese_WiseScholar", "Wise Scholar", "pt"));
        all.add(new Voice("Portuguese_FrankLady", "Frank Lady", "pt"));
        all.add(new Voice("Portuguese_DeterminedManager", "Determined Manager", "pt"));
        all.add(new Voice("French_Male_Speech_New", "Level-Headed Man", "fr"));
        // This id has an inner space before "Anchor", which is kept as part of the key.
        all.add(new Voice("French_Female_News Anchor", "Patient Female Presenter", "fr"));
        all.add(new Voice("French_CasualMan", "Casual Man", "fr"));
        all.add(new Voice("French_MovieLeadFemale", "Movie Lead Female", "fr"));
        all.add(new Voice("French_FemaleAnchor", "Female Anchor", "fr"));
        all.add(new Voice("French_MaleNarrator", "Male Narrator", "fr"));
        all.add(new Voice("Indonesian_SweetGirl", "Sweet Girl", "id"));
        all.add(new Voice("Indonesian_ReservedYoungMan", "Reserved Young Man", "id"));
        all.add(new Voice("Indonesian_CharmingGirl", "Charming Girl", "id"));
        all.add(new Voice("Indonesian_CalmWoman", "Calm Woman", "id"));
        all.add(new Voice("Indonesian_ConfidentWoman", "Confident Woman", "id"));
        all.add(new Voice("Indonesian_CaringMan", "Caring Man", "id"));
        all.add(new Voice("Indonesian_BossyLeader", "Bossy Leader", "id"));
        all.add(new Voice("Indonesian_DeterminedBoy", "Determined Boy", "id"));
        all.add(new Voice("Indonesian_GentleGirl", "Gentle Girl", "id"));
        all.add(new Voice("German_FriendlyMan", "Friendly Man", "de"));
        all.add(new Voice("German_SweetLady", "Sweet Lady", "de"));
        all.add(new Voice("German_PlayfulMan", "Playful Man", "de"));
        all.add(new Voice("Russian_HandsomeChildhoodFriend", "Handsome Childhood Friend", "ru"));
        all.add(new Voice("Russian_BrightHeroine", "Bright Queen", "ru"));
        all.add(new Voice("Russian_AmbitiousWoman", "Ambitious Woman", "ru"));
        all.add(new Voice("Russian_ReliableMan", "Reliable Man", "ru"));
        all.add(new Voice("Russian_CrazyQueen", "Crazy Girl", "ru"));
        all.add(new Voice("Russian_PessimisticGirl", "Pessimistic Girl", "ru"));
        all.add(new Voice("Russian_AttractiveGuy", "Attractive Guy", "ru"));
        all.add(new Voice("Russian_Bad-temperedBoy", "Bad-tempered Boy", "ru"));
        all.add(new Voice("Italian_BraveHeroine", "Brave Heroine", "it"));
        all.add(new Voice("Italian_Narrator", "Narrator", "it"));
        all.add(new Voice("Italian_WanderingSorcerer", "Wandering Sorcerer", "it"));
        all.add(new Voice("Italian_DiligentLeader", "Diligent Leader", "it"));
        all.add(new Voice("Arabic_CalmWoman", "Calm Woman", "ar"));
        all.add(new Voice("Arabic_FriendlyGuy", "Friendly Guy", "ar"));
        all.add(new Voice("Turkish_CalmWoman", "Calm Woman", "tr"));
        all.add(new Voice("Turkish_Trustworthyman", "Trustworthy man", "tr"));
        all.add(new Voice("Ukrainian_CalmWoman", "Calm Woman", "uk"));
        all.add(new Voice("Ukrainian_WiseScholar", "Wise Scholar", "uk"));
        all.add(new Voice("Dutch_kindhearted_girl", "Kind-hearted girl", "nl"));
        all.add(new Voice("Dutch_bossy_leader", "Bossy leader", "nl"));
        all.add(new Voice("Vietnamese_kindhearted_girl", "Kind-hearted girl", "vi"));
        all.add(new Voice("Thai_male_1_sample8", "Serene Man", "th"));
        all.add(new Voice("Thai_male_2_sample2", "Friendly Man", "th"));
        all.add(new Voice("Thai_female_1_sample1", "Confident Woman", "th"));
        all.add(new Voice("Thai_female_2_sample2", "Energetic Woman", "th"));
        all.add(new Voice("Polish_male_1_sample4", "Male Narrator", "pl"));
        all.add(new Voice("Polish_male_2_sample3", "Male Anchor", "pl"));
        all.add(new Voice("Polish_female_1_sample1", "Calm Woman", "pl"));
        all.add(new Voice("Polish_female_2_sample3", "Casual Woman", "pl"));
        all.add(new Voice("Romanian_male_1_sample2", "Reliable Man", "ro"));
        all.add(new Voice("Romanian_male_2_sample1", "Energetic Youth", "ro"));
        all.add(new Voice("Romanian_female_1_sample4", "Optimistic Youth", "ro"));
        all.add(new Voice("Romanian_female_2_sample1", "Gentle Woman", "ro"));
        // Id capitalisation varies between entries here (greek_ beside Greek_, czech_, finnish_,
        // hindi_). Each id must be copied character for character into the defaults map to be
        // found.
        all.add(new Voice("greek_male_1a_v1", "Thoughtful Mentor", "el"));
        all.add(new Voice("Greek_female_1_sample1", "Gentle Lady", "el"));
        all.add(new Voice("Greek_female_2_sample3", "Girl Next Door", "el"));
        all.add(new Voice("czech_male_1_v1", "Assured Presenter", "cs"));
        all.add(new Voice("czech_female_5_v7", "Steadfast Narrator", "cs"));
        all.add(new Voice("czech_female_2_v2", "Elegant Lady", "cs"));
        all.add(new Voice("finnish_male_3_v1", "Upbeat Man", "fi"));
        all.add(new Voice("finnish_male_1_v2", "Friendly Boy", "fi"));
        all.add(new Voice("finnish_female_4_v1", "Assetive Woman", "fi"));
        all.add(new Voice("hindi_male_1_v2", "Trustworthy Advisor", "hi"));
        all.add(new Voice("hindi_female_2_v1", "Tranquil Woman", "hi"));
        all.add(new Voice("hindi_female_1_v2", "News Anchor", "hi"));
        // Wraps the finished list. The local list is not referenced afterwards, so the contents of
        // ALL are fixed for the life of the class.
        ALL = Collections.unmodifiableList(all);

        // Each pair is written as the male id then the female id, matching the index choice in
        // defaultVoice. An id missing from ALL makes defaultVoice skip that language rather than
        // return it.
        Map<String, String[]> defaults = new HashMap<>();
        defaults.put("zh", new String[]{"male-qn-qingse", "female-shaonv"});
        // The yue pair lists the (M) host first and the (F) host second, so the male-then-female
        // order holds here even though the catalog lists (F) first.
        defaults.put("yue", new String[]{"Cantonese_ProfessionalHost（M)", "Cantonese_ProfessionalHost（F)"});
        defaults.put("en", new String[]{"English_Trustworthy_Man", "English_Graceful_Lady"});
        defaults.put("ja", new String[]{"Japanese_LoyalKnight", "Japanese_KindLady"});
        defaults.put("ko", new String[]{"Korean_ReliableYouth", "Korean_SweetGirl"});
        defaults.put("es", new String[]{"Spanish_ReliableMan", "Spanish_SereneWoman"});
        defaults.put("pt", new String[]{"Portuguese_ReliableMan", "Portuguese_SereneWoman"});
        defaults.put("fr", new String[]{"French_CasualMan", "French_FemaleAnchor"});
        defaults.put("id", new String[]{"Indonesian_ReservedYoungMan", "Indonesian_SweetGirl"});
        defaults.put("de", new String[]{"German_FriendlyMan", "German_SweetLady"});
        defaults.put("ru", new String[]{"Russian_ReliableMan", "Russian_AmbitiousWoman"});
        defaults.put("it", new String[]{"Italian_Narrator", "Italian_BraveHeroine"});
        defaults.put("ar", new String[]{"Arabic_FriendlyGuy", "Arabic_CalmWoman"});
        defaults.put("tr", new String[]{"Turkish_Trustworthyman", "Turkish_CalmWoman"});
        defaults.put("uk", new String[]{"Ukrainian_WiseScholar", "Ukrainian_CalmWoman"});
        defaults.put("nl", new String[]{"Dutch_bossy_leader", "Dutch_kindhearted_girl"});
        // Vietnamese has a single catalog voice, so both slots hold the same id and the female
        // flag makes no difference for vi.
        defaults.put("vi", new String[]{"Vietnamese_kindhearted_girl", "Vietnamese_kindhearted_girl"});
        defaults.put("th", new String[]{"Thai_male_1_sample8", "Thai_female_1_sample1"});
        defaults.put("pl", new String[]{"Polish_male_1_sample4", "Polish_female_1_sample1"});
        defaults.put("ro", new String[]{"Romanian_male_1_sample2", "Romanian_female_2_sample1"});
        defaults.put("el", new String[]{"greek_male_1a_v1", "Greek_female_1_sample1"});
        defaults.put("cs", new String[]{"czech_male_1_v1", "czech_female_2_v2"});
        defaults.put("fi", new String[]{"finnish_male_3_v1", "finnish_female_4_v1"});
        defaults.put("hi", new String[]{"hindi_male_1_v2", "hindi_female_2_v1"});
        defaults.put("ms", new String[]{"English_Trustworthy_Man", "English_Graceful_Lady"});
        // Unmodifiable view over the map. The arrays inside it are plain arrays, and in this code
        // only defaultVoice reads them.
        DEFAULTS_BY_LANG = Collections.unmodifiableMap(defaults);
    }

    /**
     * Same base-code list used by default voice resolution and by voicesForLang filtering.
     */
    public static List<String> resolveVoiceLangs(String lang) {
        // Null, empty and all-blank input all become "". Locale.US keeps lowercasing independent
        // of the device locale, so "ID" becomes "id" rather than a dotless-i form under a Turkish
        // default locale.
        String base = lang == null ? "" : lang.trim().toLowerCase(Locale.US);
        List<String> langs = new ArrayList<>();
        // Only these exact spellings are recognised. " zh-CN " normalises to "zh-cn" and yields
        // [zh, yue], but "zh_cn" or "zh-tw" fall through to the last branch unchanged.
        if ("zh".equals(base) || "zh-cn".equals(base) || "cmn".equals(base)) {
            langs.add("zh");
            langs.add("yue");
        } else if ("yue".equals(base) || "zh-hk".equals(base) || "zh-yue".equals(base)) {
            langs.add("yue");
            langs.add("zh");
        } else if ("ms".equals(base)) {
            langs.add("en");
            langs.add("zh");
        } else if (base.isEmpty()) {
            langs.add("zh");
        } else {
            langs.add(base);
        }
        // Every branch adds at least one code, so the result is never empty, and each call builds
        // a new list.
        return langs;
    }

    /** Voices usable for this playback language and its compatible locales; falls back to Mandarin voices. */
    public static List<Voice> voicesForLang(String lang) {
        // Copied into a set for membership tests only. The output order comes from ALL, not from
        // the resolved order, so for "yue" the zh voices still come before the Cantonese ones.
        Set<String> langs = new HashSet<>(resolveVoiceLangs(lang));
        List<Voice> out = new ArrayList<>();
        // Linear scan over the whole catalog that keeps catalog order.
        for (Voice voice : ALL) {
            if (langs.contains(voice.lang)) {
                out.add(voice);
            }
        }
        // Reached when none of the resolved codes has any voice, for example "sv" or "en-us". The
        // result is then every zh-tagged voice and none of the yue ones.
        if (out.isEmpty()) {
            for (Voice voice : ALL) {
                if ("zh".equals(voice.lang)) {
                    out.add(voice);
                }
            }
        }
        // Returns a fresh mutable list on each call. Because the catalog holds zh voices, the
        // fallback above ensures the list is never empty.
        return out;
    }

    /** Default MiniMax voice for playback language; female index 1, male index 0. */
    public static String defaultVoice(String lang, boolean female) {
        // Tries each resolved code in order and returns the first default that exists in ALL. For
        // example, "yue" with female set looks up yue first and returns
        // "Cantonese_ProfessionalHost（F)" without consulting zh.
        List<String> langs = resolveVoiceLangs(lang);
        for (String item : langs) {
            // Codes without a defaults entry, such as an unrecognised "en-us", are skipped in
            // favour of the next code.
            String[] pair = DEFAULTS_BY_LANG.get(item);
            if (pair == null) {
                continue;
            }
            // Index 1 holds the female default and index 0 the male one, following the order used
            // when the map was filled.
            String candidate = female ? pair[1] : pair[0];
            // Confirms the chosen id is in the catalog. If it is not, the loop moves on to the
            // next resolved code instead of returning an unknown id.
            for (Voice voice : ALL) {
                if (voice.id.equals(candidate)) {
                    return candidate;
                }
            }
        }
        // When no resolved code yields a default, the first voice of voicesForLang is used. This
        // step does not consult female, and for an unmatched code such as "sv" the list is the zh
        // fallback, whose first entry is "male-qn-qingse".
        List<Voice> inLang = voicesForLang(lang);
        if (!inLang.isEmpty()) {
            return inLang.get(0).id;
        }
        // Last resort for an empty list; it returns the ids of the zh default pair directly.
        return female ? "female-shaonv" : "male-qn-qingse";
    }

    /** Keep a saved voice if valid; otherwise default for language and gender. */
    public static String normalizeVoiceId(String saved, String lang, boolean female) {
        // Trims only the ends, so a saved " Grinch " comes back as "Grinch"; null and blank values
        // go straight to the default.
        String cleaned = saved == null ? "" : saved.trim();
        // Any catalog id is kept, even one tagged with a language other than lang. For example, a
        // saved Korean voice with lang "ja" is returned unchanged.
        if (!cleaned.isEmpty()) {
            for (Voice voice : ALL) {
                if (voice.id.equals(cleaned)) {
                    return cleaned;
                }
            }
        }
        // Unknown or empty ids are replaced by the pick from defaultVoice, which is always a
        // non-null string.
        return defaultVoice(lang, female);
    }

    /**
     * Maps an id to its display label. Null or blank ids show the localized LingoVoiceNone string,
     * a catalog id shows its label, and any other value is returned as given, so an id not in the
     * catalog still displays as its raw text.
     */
    public static String labelForId(String voiceId) {
        if (voiceId == null || voiceId.trim().isEmpty()) {
            return LocaleController.getString(R.string.LingoVoiceNone);
        }
        // Unlike normalizeVoiceId, this compares the id without trimming, so " Grinch " does not
        // match and is returned as given. Pass normalized ids to get catalog labels.
        for (Voice voice : ALL) {
            if (voice.id.equals(voiceId)) {
                return voice.label;
            }
        }
        return voiceId;
    }
}
