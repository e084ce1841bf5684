package ru.fensazo.android.util.analytics;

/**
 * Интерфейс для работы с аналитикой.
 *
 * Позволяет давать различные задания аналитике в зависимости от конфигурации запуска.
 *
 */

public interface AnalyticsStrategy {

    /**
     * Посылает имя экрана в аналитику
     * @param info ID строкового ресурса с именем экрана
     */
    void sendScreen(int info);
    /**
     * Посылает имя экрана с суффиксом в аналитику
     * @param info ID строкового ресурса с именем экрана
     */
    void sendScreen(int info, String suffix);

    /**
     * Авторизация по email
     */
    void authEmail();

    /**
     * Авторизация по VK
     */
    void authVk();

    /**
     * Авторизация по Facebook
     */
    void authFb();

    /**
     * Авторизация по Google+
     */
    void authG();

    /**
     * Регистрация через email
     */
    void regEmail();

    /**
     * Регистрация через VK
     */
    void regVk();

    /**
     * Регистрация через Facebook
     */
    void regFb();

    /**
     * Регистрация через Google+
     */
    void regG();

    /**
     * Потеря первого этапа авторизации. Получение ошибки аутентификации, закрытие экрана авторизации.
     */
    void dropAuth();

    /**
     * Потеря первого этапа регистрации. Получение ошибки аутентификации, закрытие экрана регистрации.
     */
    void dropReg();

    /**
     * Переход на авторизацию по телефону
     */
    void authPhone();

    /**
     * Переход на регистрацию по телефону
     */
    void regPhone();

    /**
     * Добавление телефона
     */
    void addPhone();

    /**
     * Смена телефона
     */
    void changePhone();

    /**
     * Установка первого выбора категорий
     */
    void firstCategoriesSet(int value);

    /**
     * Добавление email
     */
    void addEmail();

    /**
     * Изменение настроек категорий
     */
    void changeCategories();

    /**
     * Добавление геолокации
     */
    void addLocation();

    /**
     * Изменение геолокации
     */
    void changeLocation();

    /**
     * Добавление даты рождения
     */
    void addBirthday();

    /**
     * Изменение даты рождения
     */
    void changeBirthday();

    /**
     * Добавление пароля
     */
    void addPassword();

    /**
     * Изменить пароль
     */
    void changePassword();

    /**
     * Включение push-уведомлений
     */
    void enablePush();

    /**
     * Выключение push-уведомлений
     */
    void disablePush();

    /**
     * Переключение списка журналов в ленту
     */
    void magRibbonMode();

    /**
     * Переключение списка журналов в плитку
     */
    void magTileMode();

    /**
     * Выбор подписки
     */
    void subscriptionChoose();

    /**
     * Отказались от выбора подписки (назад на главный экран)
     */
    void subscriptionDrop();

    /**
     * Принятие бесплатной подписки
     */
    void subscriptionFreeAccept();

    /**
     * Отказ от бесплатной подписки в ридере
     */
    void subscriptionFreeDrop();

    /**
     * Чтение журнала в режиме ридера
     */
    void readerModeIssue(int id);

    /**
     * Чтение статьи в режиме ридера
     */
    void readerModeArticle(int id);

    /**
     * Чтение журнала онлайн
     */
    void readerOpenOnline(int id);

    /**
     * Чтение журнала оффлайн
     */
    void readerOpenOffline(int id);

    /**
     * Скачивание журнала
     */
    void issueDownload(int id);

    /**
     * Удаление журнала
     */
    void issueRemove(int id);

    /**
     * Результаты поиска: запрос и количество найденного
     */
    void found(String req, int count);

    /**
     * Переход в журнал из результатов поиска
     */
    void foundIssue(int id);

    /**
     * Переход в статью из результатов поиска
     */
    void foundArticle(int id);

    /**
     * Отказ от результатов поиска
     */
    void searchResultsDropped();

    /**
     * Окончание прорисовки главного экрана
     */
    void mainScreenLoaded(long time);

    /**
     * Окончание прорисовки списка журналов
     */
    void issuesLoaded(long time);

    /**
     * Окончание прорисовки страницы журнала
     */
    void issueLoaded(long time);

    /**
     * Окончание прорисовки списка статей
     */
    void articlesLoaded(long time);

    /**
     * Окончание прорисовки страницы статьи
     */
    void articleLoaded(long time);

    /**
     * Окончание прорисовки "Моих журналов"
     */
    void shelfLoaded(long time);

    /**
     * Загрузка журнала в ридере завершена
     */
    void readerIssueLoaded(long time);

    /**
     * Загрузка статьи в ридере завершена
     */
    void readerArticleLoaded(long time);

    /**
     * Загрузка изображения в ридере завершена
     */
    void readerImageLoaded(String id, long time);

    /**
     * Загрузка полноразмерного изображения в ридере завершена
     */
    void readerImageFullLoaded(String id, long time);

}
