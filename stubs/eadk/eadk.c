/* STAND-IN for the EADK runtime object (eadk.<family>.o), written for NumStore:
 * each call goes through the firmware's function table at
 * _userland_trampoline_address; the external data comes from the symbols that
 * NwaLinker sets. */
#include "eadk.h"

typedef void (*eadk_function_t)(void);
extern const eadk_function_t _userland_trampoline_address[];
extern const char _eadk_external_data_start[];
extern const char _eadk_external_data_size[]; /* its address is the size */

enum {
  EADK_DISPLAY_PUSH_RECT_UNIFORM,
  EADK_DISPLAY_DRAW_STRING,
  EADK_KEYBOARD_SCAN,
  EADK_TIMING_MSLEEP,
};

#define EADK_CALL(index, type) ((type)_userland_trampoline_address[index])

const char *eadk_external_data = _eadk_external_data_start;
size_t eadk_external_data_size = (size_t)_eadk_external_data_size;

void eadk_display_push_rect_uniform(eadk_rect_t rect, eadk_color_t color) {
  EADK_CALL(EADK_DISPLAY_PUSH_RECT_UNIFORM, void (*)(eadk_rect_t, eadk_color_t))(rect, color);
}

void eadk_display_draw_string(const char *text, eadk_point_t point, bool large_font,
                              eadk_color_t text_color, eadk_color_t background_color) {
  EADK_CALL(EADK_DISPLAY_DRAW_STRING, void (*)(const char *, eadk_point_t, bool, eadk_color_t,
                                               eadk_color_t))(text, point, large_font, text_color,
                                                              background_color);
}

eadk_keyboard_state_t eadk_keyboard_scan(void) {
  return EADK_CALL(EADK_KEYBOARD_SCAN, eadk_keyboard_state_t (*)(void))();
}

void eadk_timing_msleep(uint32_t ms) {
  EADK_CALL(EADK_TIMING_MSLEEP, void (*)(uint32_t))(ms);
}
