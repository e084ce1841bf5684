package ru.fensazo.android.util.analytics;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import ru.fensazo.android.FensazoApp;

/**
 * Reports screen views through the Google Analytics tracker and passes search results on to the
 * app's analytics object. Screen reporting is identical to the Global strategy.
 */
public class AnalyticsStrategyLatam implements AnalyticsStrategy {
    /**
     * Посылает имя экрана в аналитику
     *
     * @param info ID строкового ресурса с именем экрана
     */
    @Override
    public void sendScreen(int info) {
        Tracker tracker = FensazoApp.getAnalytics().raw();
        // The screen name persists on the tracker and is picked up by the hit sent next, and by
        // any later hit, until it is set again. A resource id that is not a string makes getString
        // throw Resources.NotFoundException.
        tracker.setScreenName(FensazoApp.getAppContext().getResources().getString(info));
        // Sending before setScreenName would attribute the hit to the previously stored name.
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void sendScreen(int info, String suffix) {
        Tracker tracker = FensazoApp.getAnalytics().raw();
        // Joined with "_", e.g. "Reader" plus suffix "12" gives "Reader_12". A null suffix yields
        // "Reader_null", because string concatenation turns null into "null".
        tracker.setScreenName(FensazoApp.getAppContext().getResources().getString(info)+"_"+suffix);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Авторизация по email
     */
    @Override
    public void authEmail() {

    }

    /**
     * Авторизация по VK
     */
    @Override
    public void authVk() {

    }

    /**
     * Авторизация по Facebook
     */
    @Override
    public void authFb() {

    }

    /**
     * Авторизация по Google+
     */
    @Override
    public void authG() {

    }

    /**
     * Регистрация через email
     */
    @Override
    public void regEmail() {

    }

    /**
     * Регистрация через VK
     */
    @Override
    public void regVk() {

    }

    /**
     * Регистрация через Facebook
     */
    @Override
    public void regFb() {

    }

    /**
     * Регистрация через Google+
     */
    @Override
    public void regG() {

    }

    /**
     * Потеря первого этапа авторизации. Получение ошибки аутентификации, закрытие экрана авторизации.
     */
    @Override
    public void dropAuth() {

    }

    /**
     * Потеря первого этапа регистрации. Получение ошибки аутентификации, закрытие экрана регистрации.
     */
    @Override
    public void dropReg() {

    }

    /**
     * Переход на авторизацию по телефону
     */
    @Override
    public void authPhone() {

    }

    /**
     * Переход на регистрацию по телефону
     */
    @Override
    public void regPhone() {

    }

    /**
     * Добавление телефона
     */
    @Override
    public void addPhone() {

    }

    /**
     * Смена телефона
     */
    @Override
    public void changePhone() {

    }

    /**
     * Установка первого выбора категорий
     */
    @Override
    public void firstCategoriesSet(int value) {

    }

    /**
     * Добавление email
     */
    @Override
    public void addEmail() {

    }

    /**
     * Изменение настроек категорий
     */
    @Override
    public void changeCategories() {

    }

    /**
     * Добавление геолокации
     */
    @Override
    public void addLocation() {

    }

    /**
     * Изменение геолокации
     */
    @Override
    public void changeLocation() {

    }

    /**
     * Добавление даты рождения
     */
    @Override
    public void addBirthday() {

    }

    /**
     * Изменение даты рождения
     */
    @Override
    public void changeBirthday() {

    }

    /**
     * Добавление пароля
     */
    @Override
    public void addPassword() {

    }

    /**
     * Изменить пароль
     */
    @Override
    public void changePassword() {

    }

    /**
     * Включение push-уведомлений
     */
    @Override
    public void enablePush() {

    }

    /**
     * Выключение push-уведомлений
     */
    @Override
    public void disablePush() {

    }

    /**
     * Переключение списка журналов в ленту
     */
    @Override
    public void magRibbonMode() {
        
    }

    /**
     * Переключение списка журналов в плитку
     */
    @Override
    public void magTileMode() {
        
    }

    /**
     * Выбор подписки
     */
    @Override
    public void subscriptionChoose() {
        
    }

    /**
     * Отказались от выбора подписки (назад на главный экран)
     */
    @Override
    public void subscriptionDrop() {
        
    }

    /**
     * Принятие бесплатной подписки
     */
    @Override
    public void subscriptionFreeAccept() {
        
    }

    /**
     * Отказ от бесплатной подписки в ридере
     */
    @Override
    public void subscriptionFreeDrop() {
        
    }

    /**
     * Чтение журнала в режиме ридера
     */
    @Override
    public void readerModeIssue(int id) {
        
    }

    /**
     * Чтение статьи в режиме ридера
     */
    @Override
    public void readerModeArticle(int id) {
        
    }

    /**
     * Чтение журнала онлайн
     */
    @Override
    public void readerOpenOnline(int id) {
        
    }

    /**
     * Чтение журнала оффлайн
     */
    @Override
    public void readerOpenOffline(int id) {
        
    }

    /**
     * Скачивание журнала
     */
    @Override
    public void issueDownload(int id) {
        
    }

    /**
     * Удаление журнала
     */
    @Override
    public void issueRemove(int id) {
        
    }

    /**
     * Передаёт результаты поиска в аналитику
     */
    @Override
    public void found(String req, int count) {
        // Passes the query and count through unchanged, the same as the Global strategy.
        FensazoApp.getAnalytics().found(req, count);
    }

    /**
     * Переход в журнал из результатов поиска
     */
    @Override
    public void foundIssue(int id) {
        
    }

    /**
     * Переход в статью из результатов поиска
     */
    @Override
    public void foundArticle(int id) {
        
    }

    /**
     * Отказ от результатов поиска
     */
    @Override
    public void searchResultsDropped() {
        
    }

    /**
     * Окончание прорисовки главного экрана
     */
    @Override
    public void mainScreenLoaded(long time) {

    }

    /**
     * Окончание прорисовки списка журналов
     */
    @Override
    public void issuesLoaded(long time) {

    }

    /**
     * Окончание прорисовки страницы журнала
     */
    @Override
    public void issueLoaded(long time) {

    }

    /**
     * Окончание прорисовки списка статей
     */
    @Override
    public void articlesLoaded(long time) {

    }

    /**
     * Окончание прорисовки страницы статьи
     */
    @Override
    public void articleLoaded(long time) {

    }

    /**
     * Окончание прорисовки "Моих журналов"
     */
    @Override
    public void shelfLoaded(long time) {

    }

    /**
     * Загрузка журнала в ридере завершена
     */
    @Override
    public void readerIssueLoaded(long time) {

    }

    /**
     * Загрузка статьи в ридере завершена
     */
    @Override
    public void readerArticleLoaded(long time) {

    }

    /**
     * Загрузка изображения в ридере завершена
     */
    @Override
    public void readerImageLoaded(String id, long time) {

    }

    /**
     * Загрузка полноразмерного изображения в ридере завершена
     */
    @Override
    public void readerImageFullLoaded(String id, long time) {

    }
}
