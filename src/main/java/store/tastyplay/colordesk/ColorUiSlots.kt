/*
 * Holds the app's fixed interface fragments as composable lambdas: icons with spoken descriptions,
 * button labels, dialog titles and messages, and help-list entries. Screens pass them into slot
 * parameters. Each value's receiver type decides where it fits: RowScope matches Material 3 button
 * content, ColumnScope matches card content, LazyItemScope matches a lazy list item, and the
 * receiver-less ones suit icon, title, text or placeholder slots. No value takes parameters or
 * reads app state. All text is literal Russian strings rather than resources, and only the help
 * entries vary, through the current MaterialTheme typography.
 */
package store.tastyplay.colordesk

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Every member is a val initialised once with the object, so each caller gets the same lambda
 * instance on every use. None of them holds state, so one instance can be shared across screens
 * without changing anything between uses.
 */
internal object ColorUiSlots {

  /**
   * The icon shows no text of its own, so this contentDescription is the only label screen readers
   * announce for it.
   */
  val backIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.ArrowBack,
      contentDescription = "Назад"
    )
  }

  val createVariantIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.ContentCopy,
      contentDescription = "Создать вариант"
    )
  }

  val filesIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.Folder,
      contentDescription = "Файлы"
    )
  }

  /**
   * The RowScope receiver lets this be passed directly as a Material 3 Button or TextButton
   * content argument, whose parameter has that type; a plain () -> Unit lambda would not fit
   * there.
   */
  val gotItButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "Понятно")
  }

  val addCopiesButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "Добавить копии")
  }

  /**
   * The same cancel word is repeated in separate vals for import, project, style, result and
   * file-cleaning dialogs, and in cancelButtonText. Editing one of them leaves the others
   * unchanged.
   */
  val importCancelButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "Отмена")
  }

  val zipContentsTitle: @Composable () -> Unit = {
    Text(text = "Состав ZIP-книги")
  }

  /**
   * The 12 dp padding is applied to the Text itself on every side, inside whatever column the
   * caller provides.
   */
  val unreadIndexCard: @Composable ColumnScope.() -> Unit = {
    Text(
      modifier = Modifier.padding(12.dp),
      text = "Индекс не прочитан. Сохраните повреждённую копию и импортируйте свою ZIP-книгу в «Справка». Исходные файлы остаются на устройстве."
    )
  }

  val pickImageButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "Выбрать JPG, PNG или WebP")
  }

  /**
   * Has no receiver, which matches a text field's placeholder slot.
   */
  val searchPlaceholder: @Composable () -> Unit = {
    Text(text = "Найти фото или заметку")
  }

  val openProjectButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "Открыть")
  }

  val nameButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "Имя")
  }

  /**
   * Uses the same Delete glyph as deleteStyleIcon and deleteResultIcon; only the spoken
   * description differs between the three.
   */
  val deleteProjectIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.Delete,
      contentDescription = "Удалить проект"
    )
  }

  val deleteProjectConfirmText: @Composable RowScope.() -> Unit = {
    Text(text = "Удалить")
  }

  val deleteProjectCancelText: @Composable RowScope.() -> Unit = {
    Text(text = "Отмена")
  }

  /**
   * Explains that finished results and external copies survive project deletion, and points to the
   * Files section where cleanFilesMessage describes removing leftover working files.
   */
  val deleteProjectMessage: @Composable () -> Unit = {
    Text(
      text = "Проект исчезнет из библиотеки. Готовые результаты и внешние копии останутся. Неиспользуемые рабочие файлы можно очистить в «Файлы»."
    )
  }

  val cancelButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "Отмена")
  }

  val redoButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "Повтор")
  }

  val resetColorButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "Сброс цвета")
  }

  val saveStyleButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "Сохранить свой стиль")
  }

  val prepareJpgButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "Подготовить JPG")
  }

  val pngButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "PNG")
  }

  /**
   * Shares its visible word with openProjectButtonText but is a separate lambda, so the two can
   * diverge.
   */
  val openResultButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "Открыть")
  }

  /**
   * Batch counterparts of the single-image JPG and PNG labels above.
   */
  val batchJpgButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "Пакет JPG")
  }

  val batchPngButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "Пакет PNG")
  }

  val deleteStyleIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.Delete,
      contentDescription = "Удалить стиль"
    )
  }

  val deleteStyleConfirmText: @Composable RowScope.() -> Unit = {
    Text(text = "Удалить")
  }

  val deleteStyleCancelText: @Composable RowScope.() -> Unit = {
    Text(text = "Отмена")
  }

  val deleteStyleTitle: @Composable () -> Unit = {
    Text(text = "Удалить стиль?")
  }

  val exportBookButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "Создать ZIP всей книги")
  }

  val importWithPreviewButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "Импортировать с просмотром")
  }

  val saveResultButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "Сохранить")
  }

  val shareResultButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "Передать")
  }

  /**
   * The Delete icon again, told apart from the project and style versions only by this
   * description.
   */
  val deleteResultIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.Delete,
      contentDescription = "Удалить результат"
    )
  }

  val cleanUnusedFilesButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "Очистить неиспользуемые файлы")
  }

  val deleteResultConfirmText: @Composable RowScope.() -> Unit = {
    Text(text = "Удалить")
  }

  val deleteResultCancelText: @Composable RowScope.() -> Unit = {
    Text(text = "Отмена")
  }

  val deleteResultTitle: @Composable () -> Unit = {
    Text(text = "Удалить результат?")
  }

  val cleanFilesConfirmText: @Composable RowScope.() -> Unit = {
    Text(text = "Очистить")
  }

  val cleanFilesCancelText: @Composable RowScope.() -> Unit = {
    Text(text = "Отмена")
  }

  val cleanFilesTitle: @Composable () -> Unit = {
    Text(text = "Очистить свободные файлы?")
  }

  /**
   * States that only app files no longer used by projects or results are removed, matching the
   * question in cleanFilesTitle.
   */
  val cleanFilesMessage: @Composable () -> Unit = {
    Text(
      text = "Удалятся только файлы приложения, которые больше не используются проектами и результатами. Внешние копии и действующие записи останутся."
    )
  }

  /**
   * Each help entry emits a heading styled from MaterialTheme typography, then a body Text. The
   * LazyItemScope receiver lets it be passed to LazyListScope.item. This header uses titleLarge,
   * while the sections below use titleMedium.
   */
  val aboutHeaderItem: @Composable LazyItemScope.() -> Unit = {
    Text(text = "Цвет рядом · 1.0.0", style = MaterialTheme.typography.titleLarge)
    Text(text = "Ручной цвет и свет на устройстве. Нет аккаунта, сети, рекламы, аналитики и встроенной оплаты.")
  }

  val beforeAfterHelpItem: @Composable LazyItemScope.() -> Unit = {
    Text(text = "До и после", style = MaterialTheme.typography.titleMedium)
    Text(text = "Сравнивается рабочий исходник с тем же поворотом и кадром. Гистограмма яркости рассчитана по уменьшенному предпросмотру; прозрачные пиксели пропускаются.")
  }

  /**
   * The size, megapixel, count and storage figures in these help texts are plain wording. They
   * follow no constant, so they must be edited separately whenever the real limits change.
   */
  val sizeAndColorHelpItem: @Composable LazyItemScope.() -> Unit = {
    Text(text = "Размер и цвет", style = MaterialTheme.typography.titleMedium)
    Text(text = "JPG, PNG или WebP до 40 МиБ /100 Мп. Рабочая копия — 8-битная sRGB PNG до 4096 px по стороне и 8 Мп; большие входы уменьшаются при чтении. Экспорт не увеличивает маленькую копию. RAW, HDR, HEIC, AI, ретуши и видео нет.")
  }

  val bookAndVariantsHelpItem: @Composable LazyItemScope.() -> Unit = {
    Text(text = "Книга и варианты", style = MaterialTheme.typography.titleMedium)
    Text(text = "24 проекта, 48 своих стилей, 72 результата, общее хранилище 384 МиБ. До 20 отмен одного текущего фото в этой сессии; удаление проекта и пакетные действия туда не входят. Независимый вариант хранит свою обработку и использует ту же рабочую копию. ZIP до 128 МиБ добавляет отдельные фото и стили, сохраняя текущую тему и результаты.")
  }

  val metadataHelpItem: @Composable LazyItemScope.() -> Unit = {
    Text(text = "Метаданные и папки", style = MaterialTheme.typography.titleMedium)
    Text(text = "Ориентация EXIF применяется при чтении. Исходные метаданные не копируются в рабочие PNG и экспорт. ZIP хранит эти рабочие PNG; он без пароля. Исходник в вашей папке остаётся. Облачный файловый провайдер Android может использовать сеть для своей папки.")
  }

  /**
   * These recovery labels pair with unreadIndexCard, whose text directs the user to save the
   * damaged copy and import a ZIP book.
   */
  val saveDamagedIndexButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "Сохранить повреждённый индекс")
  }

  val restoreFromZipButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "Восстановить из ZIP-книги")
  }

  /**
   * Like every label here, it only renders text; click handling belongs to the button it is passed
   * into.
   */
  val privacyPolicyButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "Политика конфиденциальности")
  }
}
