#version 330 core

in vec4 iris_color;
uniform mat4 iris_ProjectionMatrix;
out vec4 color;

void main() {
	gl_Position = iris_ProjectionMatrix * vec4(_vert_position + modelOffset, 1.0);
	color = _vert_color;
}
